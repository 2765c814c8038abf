/* Stand-in for the host skin's icon button tinted with a skin colour. */
package com.zaltatro.common.skinpro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zaltatro.common.skinpro.entity.SkinColorType;
import com.zaltatro.common.skinpro.manager.SkinResourceManager;

public class SkinBasicTransIconBtn extends ImageView implements SkinUpdatable {

    private SkinColorType colorType = SkinColorType.DEFAULT;

    public SkinBasicTransIconBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateSkin();
    }

    public void setSkinColorType(SkinColorType type) {
        colorType = type;
        updateSkin();
    }

    @Override
    public void updateSkin() {
        SkinResourceManager skin = SkinResourceManager.getInstance();
        setColorFilter(skin.getColorFilter(skin.getColor(colorType)));
    }
}
