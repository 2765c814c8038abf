/*
 * Shows a dialog with three stream-quality choices (low, high and auto) and marks the saved one. A
 * tap on a different choice saves it, sends a statistics event and a change broadcast, closes the
 * dialog and shows a toast. The constructor's setTitle and initQualityViews read titleView and
 * contentViews, which only createTitleView and createContentViews assign, so those must already
 * have run inside super(context). The index order 0 low, 1 high, 2 auto in layoutIds and iconIds
 * is what initQualityViews uses to pick the selected row.
 */
package com.zaltatro.fm.play;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.resource.fm.FmStringRes;
import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.dialog8.BaseDialog;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.prefs.QualityConstants;

public class FlowQualityDialog extends BaseDialog implements
        View.OnClickListener {

    private View titleView;
    private View[] contentViews;

    private RelativeLayout[] qualityLayouts;
    private int[] layoutIds;
    private int[] iconIds;

    private Context context;

    private String currentQuality;

    public FlowQualityDialog(Context context) {
        super(context);
        // Index i of layoutIds and of iconIds belongs to the same choice, so both arrays must stay
        // in the same order.
        layoutIds = new int[] {
                FmIdRes.fm_flow_dialog_low_layout, FmIdRes.fm_flow_dialog_high_layout,
                FmIdRes.fm_flow_dialog_auto_layout
        };
        iconIds = new int[] {
                FmIdRes.fm_flow_low_ic, FmIdRes.fm_flow_high_ic,
                FmIdRes.fm_flow_auto_ic
        };
        this.context = context;
        setTitle();
        initQualityViews();
    }

    private void setTitle() {
        ((TextView) titleView.findViewById(FmIdRes.fm_flow_title)).setText("切换音质");
    }

    private void initQualityViews() {
        qualityLayouts = new RelativeLayout[3];
        // Each content view overwrites the three slots, so they end up holding the last view's
        // layouts; createContentViews makes exactly one.
        for (View view : contentViews) {
            for (int i = 0; i < qualityLayouts.length; i++) {
                qualityLayouts[i] = (RelativeLayout) view.findViewById(layoutIds[i]);
                qualityLayouts[i].setOnClickListener(this);
            }
        }
        // Read once when the dialog is built; onClick compares taps against this value, not
        // against the live preference.
        currentQuality = MessagePrefs.getPrefs().getFlowStream();
        if (currentQuality.equals(QualityConstants.QUALITY_LOW)) {
            qualityLayouts[0].setSelected(true);
            // The icon is found through the dialog, so it only needs to be somewhere in its
            // inflated views.
            findViewById(iconIds[0]).setVisibility(View.VISIBLE);
        } else if (currentQuality.equals(QualityConstants.QUALITY_HIGH)) {
            qualityLayouts[1].setSelected(true);
            findViewById(iconIds[1]).setVisibility(View.VISIBLE);
        } else {
            // Any saved value other than low or high, including an unknown one, selects auto.
            qualityLayouts[2].setSelected(true);
            findViewById(iconIds[2]).setVisibility(View.VISIBLE);
        }
    }

    protected View createTitleView() {
        titleView = LayoutInflater.from(getContext()).inflate(
                FmLayoutRes.fm_flow_title_layout, null);
        return titleView;
    }

    protected View[] createContentViews() {
        contentViews = new View[1];
        contentViews[0] = LayoutInflater.from(getContext()).inflate(
                FmLayoutRes.fm_flow_layout, null);
        return contentViews;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Tapping the choice already in effect does nothing and leaves the dialog open. Each other
        // choice runs the same steps with its own constants.
        if (viewId == FmIdRes.fm_flow_dialog_low_layout) {
            // bi统计
            if (!currentQuality.equals(QualityConstants.QUALITY_LOW)) {
                ServiceHelper.sendStatistics(new StatEvent(context,
                        StatisticsKey.FM_FLOW_LOW_CLICK));

                // The preference is saved before the broadcast, so a receiver that reads it sees
                // the new value.
                MessagePrefs.getPrefs().setFlowStream(QualityConstants.QUALITY_LOW);
                sendQualityChangedBroadcast();
                this.dismiss();
                // The toast uses the application context, which outlives this dialog after
                // dismiss.
                Toast.makeText(getContext().getApplicationContext(),
                        getContext().getResources().getString(FmStringRes.fm_flow_low_tip),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (viewId == FmIdRes.fm_flow_dialog_high_layout) {
            // bi统计
            if (!currentQuality.equals(QualityConstants.QUALITY_HIGH)) {
                ServiceHelper.sendStatistics(new StatEvent(context,
                        StatisticsKey.FM_FLOW_HIGH_CLICK));

                MessagePrefs.getPrefs().setFlowStream(QualityConstants.QUALITY_HIGH);
                sendQualityChangedBroadcast();
                this.dismiss();
                Toast.makeText(getContext().getApplicationContext(),
                        getContext().getResources().getString(FmStringRes.fm_flow_high_tip),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (viewId == FmIdRes.fm_flow_dialog_auto_layout) {
            // bi统计
            if (!currentQuality.equals(QualityConstants.QUALITY_AUTO)) {
                ServiceHelper.sendStatistics(new StatEvent(context,
                        StatisticsKey.FM_FLOW_AUTO_CLICK));

                MessagePrefs.getPrefs().setFlowStream(QualityConstants.QUALITY_AUTO);
                sendQualityChangedBroadcast();
                this.dismiss();
                Toast.makeText(getContext().getApplicationContext(),
                        getContext().getResources().getString(FmStringRes.fm_flow_auto_tip),
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void sendQualityChangedBroadcast() {
        // Receivers must register for this exact action string to hear quality changes.
        Intent intent = new Intent("android.kugou.fm.quality.stream.change");
        BroadcastHelper.sendBroadcast(intent);
    }

}
