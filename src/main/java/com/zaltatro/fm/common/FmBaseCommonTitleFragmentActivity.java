/*
 * Wires a shared title bar once the content view is set. It looks up the back button, title text
 * and bar by resource id, and a back tap goes to onBackClick, which closes the activity by
 * default. Subclasses change the behaviour by overriding onBackClick or onExtraClick. Because the
 * lookups run in onContentChanged, the view fields stay null until setContentView has run, and a
 * layout without a back button gets no listener.
 */
package com.zaltatro.fm.common;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.resource.fm.FmIdRes;

public abstract class FmBaseCommonTitleFragmentActivity extends FmBaseWorkerFragmentActivity {
    /**
     * Null until onContentChanged finds the bar; it stays null if the layout has none.
     */
    protected ViewGroup     titleBar = null;
    private ImageView       backButton;
    private TextView        titleText;

    public FmBaseCommonTitleFragmentActivity() {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs after each setContentView, so the view references are refreshed whenever the layout is
     * replaced.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        backButton = (ImageView) findViewById(FmIdRes.fm_common_title_back_image);
        if (backButton != null) {
            backButton.setOnClickListener(backClickListener);
        }
        titleText = (TextView) findViewById(FmIdRes.fm_common_title_txt);
        titleBar = (ViewGroup) findViewById(FmIdRes.fm_common_title_bar);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

        @Override
        public void onClick(View v) {
            onBackClick();
        }
    };

    private View.OnClickListener extraClickListener = new View.OnClickListener() {
        {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

        @Override
        public void onClick(View v) {
            onExtraClick();
        }
    };

    protected void onExtraClick() {

    }

    /**
     * Default back handling; overriding it replaces the finish call.
     */
    protected void onBackClick() {
        finish();
    }
}
