/*
 * Backs the province list with one row per Category, showing its title and, when selection display
 * is on, a tinted icon and the selected text color for the row whose title equals the given name.
 * Rows are recycled through a ViewHolder kept as the view tag. The adapter holds the caller's list
 * reference, so clear() empties it for the caller too.
 */
package com.zaltatro.fm.allpage;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.resource.fm.FmDrawableRes;
import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.skinpro.entity.SkinColorType;
import com.zaltatro.common.skinpro.manager.SkinResourceManager;
import com.zaltatro.fm.db.entity.Category;

import java.util.ArrayList;

public class ProvinceAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private Context context;

    private ArrayList<Category> categories;

    /**
     * Compared with each row's displayed title by string equality; a null name marks no row.
     */
    private String selectedName;

    private Drawable selectedIcon;

    private boolean showSelection;

    public ProvinceAdapter(Context context, ArrayList<Category> categories,
            String selectedName) {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.categories = categories;
        this.selectedName = selectedName;
        // One Drawable is shared by every row and tinted once here with the skin's selected-icon
        // color.
        selectedIcon = context.getResources().getDrawable(
                FmDrawableRes.fm_all_province_selected);
        int color = SkinResourceManager.getInstance().getColor(SkinColorType.SELECTED_ICON);
        ColorFilter cf = SkinResourceManager.getInstance().getColorFilter(color);
        if (selectedIcon != null) {
            selectedIcon.setColorFilter(cf);
        }
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        return getCategory(position);
    }

    public Category getCategory(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Category category = categories.get(position);

        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with a null parent, so the item root's layout params are not resolved
            // against the list.
            convertView = inflater.inflate(FmLayoutRes.fm_province_item, null);
            viewHolder.nameText = (TextView) convertView
                    .findViewById(FmIdRes.fm_province_item_text);
            viewHolder.iconView = (ImageView) convertView
                    .findViewById(FmIdRes.fm_province_item_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A null entry keeps a recycled row's earlier text and icon, and the selection check below
        // then tests that text.
        if (category != null) {
            viewHolder.nameText.setText(category.getTitle());
            viewHolder.iconView.setImageDrawable(selectedIcon);
        }

        if (showSelection) {
            // Matching is by title text, not id; a row whose title equals selectedName shows the
            // icon and selected color while all others hide it.
            if (viewHolder.nameText.getText().toString().equals(selectedName)) {
                viewHolder.iconView.setVisibility(View.VISIBLE);
                viewHolder.nameText.setTextColor(SkinResourceManager.getInstance().getColor(SkinColorType.SELECTED_TEXT));
            } else {
                viewHolder.iconView.setVisibility(View.GONE);
                viewHolder.nameText.setTextColor(SkinResourceManager.getInstance().getColor(SkinColorType.NORMAL_TEXT));
            }
        } else {
            // Each branch sets both visibility and color, so a recycled row never keeps the
            // marking of its earlier position.
            viewHolder.iconView.setVisibility(View.GONE);
            viewHolder.nameText.setTextColor(SkinResourceManager.getInstance().getColor(SkinColorType.NORMAL_TEXT));
        }

        return convertView;
    }

    static class ViewHolder {

        TextView nameText;

        ImageView iconView;

        ViewHolder() {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }
    }

    public void clear() {
        if (categories != null) {
            categories.clear();
        }
    }

    /**
     * Takes effect on the next getView; nothing here calls notifyDataSetChanged, so it is set
     * before the list is attached.
     */
    public void setShowSelection(boolean showSelection) {
        this.showSelection = showSelection;
    }

}
