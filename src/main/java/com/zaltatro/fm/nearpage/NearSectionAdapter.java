/*
 * Backs a ListView of nearby FM channels grouped under category titles, where every fourth row
 * (positions 0, 4, 8 and so on) is a category header and the three rows after it are channels.
 * getView picks the row kind from the position and maps that position to an index in either the
 * categories or the channels list. A channel row holds a hidden quick menu with collect,
 * program-schedule and share actions, and only one row's menu is open at a time. That rule rests
 * on the shared selectedPosition and collected fields, which toggleSelection, clearSelection and
 * bindChannel read and write, with QuickMenuAnimator running the expand and collapse animations.
 */
package com.zaltatro.fm.nearpage;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.common.base.AbsFrameworkFragment;
import com.zaltatro.common.environment.EnvironmentManager;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.common.utils.ImageUtils;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.common.volley.toolbox.f;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.mycenter.CollectManager;
import com.zaltatro.fm.program.ProgramFragment;
import com.zaltatro.fm.share.RadioShareTask;
import com.zaltatro.fm.stats.KpiStatistics;
import com.zaltatro.resource.fm.FmDimenRes;
import com.zaltatro.resource.fm.FmDrawableRes;
import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.resource.fm.FmStringRes;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * FM 电台列表适配器
 */
public class NearSectionAdapter extends BaseAdapter {

    /**
     * Holds the play-mark drawable most recently started or stopped by bindChannel; each bind of
     * the current channel's row replaces it.
     */
    private AnimationDrawable playAnimation; // 动画
	/**
	 * -1 means no quick menu is open; otherwise it is an adapter position, with the ListView's own
	 * header views already subtracted.
	 */
	private int selectedPosition = -1; // 选中项在 ListView 中的 position 
	/**
	 * Collect state of the channel whose menu is open; bindChannel reads it to label the collect
	 * button when it rebinds the selected row.
	 */
	private boolean collected = false; // 收藏标记
	private final int TYPE_HEADER = 1; // 标题类型
	private final int TYPE_ITEM = 2; // 普通项类型
	/**
	 * Four rows per group, one header and three channels; getItemViewType and both index
	 * conversions depend on this value.
	 */
	private final int GROUP_SIZE = 4; // position 转换成 index 使用
	/**
	 * Long-pressing a channel row opens or closes its quick menu, the same as tapping its more
	 * button.
	 */
	private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // ListView positions include header views added to the list, so they are subtracted to
            // get the adapter position used by getItemViewType and positionToIndex.
            int pos = position - listView.getHeaderViewsCount();

            TextView collectView = (TextView) view.findViewById(FmIdRes.fm_near_collect);
            ImageView moreButton = (ImageView) view.findViewById(FmIdRes.fm_near_more_btn_view);

            if (moreButton != null) {
                moreButton.setSelected(true);
            }

            // Only channel rows open a menu; a category header row has no menu and no more button.
            if(pos >= 0 && pos < getCount() && getItemViewType(pos) == TYPE_ITEM) {
                // 显示/关闭 item 的快捷菜单
                toggleSelection(pos, listView, collectView, moreButton, channels.get(positionToIndex(pos)));
                // Returning true consumes the long press so no click follows it; header rows and
                // out-of-range positions return false.
                return true;
            }

            return false;
        }
    };

    private final Context context;

    private final LayoutInflater inflater;

    private final AbsFrameworkFragment fragment;

    private final ListView listView;

    /**
     * Channel rows in display order; positionToIndex maps a row position to an index in this list.
     */
    private final ArrayList<RadioEntry> channels;

	/**
	 * One entry per header row; header at position p reads index p / 4.
	 */
	private final ArrayList<CategoryHeader> categories;

    /**
     * Receives the same entries as channels on every add and clear.
     */
    private final ArrayList<RadioEntry> allChannels;

    private BitmapDrawable defaultLogo;

    private final f imageLoader;

    /**
     * Source tag passed to CollectManager.setCollect and compared in setCollectedState.
     */
    private int sourceType;

    /**
     * Registers the long-click listener on the list as a side effect, so the ListView should not
     * be given another long-click listener afterwards.
     */
    public NearSectionAdapter(AbsFrameworkFragment fragment, ListView listView, f loader, int type) {
    	this.fragment = fragment;
        this.context = fragment.getActivity();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        channels = new ArrayList<RadioEntry>();
        categories = new ArrayList<CategoryHeader>();
        allChannels = new ArrayList<RadioEntry>();
        imageLoader = loader;
        this.listView = listView;
        sourceType = type;
        this.listView.setOnItemLongClickListener(longClickListener);

        // Both target dimensions use the width resource, so the logo is square; an
        // OutOfMemoryError leaves defaultLogo null, and null is then passed on as the image-load
        // fallback.
        try {
            // 默认台标缩放到频道图片尺寸
            defaultLogo = new BitmapDrawable(ImageUtils.toRoundCorner(ImageUtils.scaleBitmap(
                    BitmapFactory.decodeResource(context.getResources(),
                            FmDrawableRes.radio_play_default_logo), context
                            .getResources().getDimensionPixelSize(
                                    FmDimenRes.fm_channel_img_width) , context
                            .getResources().getDimensionPixelSize(
                                    FmDimenRes.fm_channel_img_width) ), 0.0F));

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * A null list is ignored. Items are appended, not merged, so adding the same entries twice
     * shows them twice.
     */
    public void addChannels(ArrayList<RadioEntry> list) {
        if (list != null) {
        	channels.addAll(list);
        	allChannels.addAll(list);
        }
    }

	/**
	 * Categories must be added in step with channels: each header needs three channels after it,
	 * or the row mapping reads past the channel list.
	 */
	public void addCategories(ArrayList<CategoryHeader> list) {
		categories.addAll(list);
	}

    /**
     * Returns the live list, not a copy; changes made through it take effect at the next
     * notifyDataSetChanged.
     */
    public synchronized ArrayList<RadioEntry> getChannels() {
        return channels;
    }

    public synchronized ArrayList<RadioEntry> getAllChannels() {
        return allChannels;
    }

    /**
     * Categories are left in place, so callers that reload should reset them too if the grouping
     * changes.
     */
    public void clearChannels() {
    	channels.clear();
    	allChannels.clear();
    }

    /**
     * Empties both channel lists and drops the default logo; the adapter does not call
     * notifyDataSetChanged here.
     */
    public void release() {
        if (channels != null) {
        	channels.clear();
        }
        if (allChannels != null) {
        	allChannels.clear();
        }
        if (defaultLogo != null) {
            defaultLogo = null;
        }
    }

    /**
     * Checks device network first and the app's online state second, each with its own message,
     * before building the share task.
     */
    private void shareChannel(RadioEntry channel) {

        if (!NetworkUtils.isNetworkAvailable(context.getApplicationContext())) {
            Toast.makeText(context, context.getString(FmStringRes.comm_no_network),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if(!EnvironmentManager.isOnline()) {
            ViewUtils.showOfflineTip(context);
            return;
        }

        // Marks the share as starting outside the play page, with a fixed screenshot path key.
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("from_play_page", false);
        extras.put("play_page_screenshot_path", "fm_path");
        new RadioShareTask(channel, extras).share(context);
    }

    @Override
    public int getCount() {
    	// Headers and channels together; for example, 2 categories and 6 channels give 8 rows,
    	// with headers at positions 0 and 4.
    	return channels.size() + categories.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * getItemViewType only returns the two handled types, so view is never left null for a valid
     * position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	View view = null;

    	switch (getItemViewType(position)) {
    		case TYPE_HEADER :
    			view = createHeaderView(position, convertView, parent);
    			break;
    		case TYPE_ITEM :
    			view = createItemView(position, convertView, parent);
    			break;
    	}
        return view;
    }

    /**
     * Inflates a new view on every call and ignores convertView, so header rows are never
     * recycled.
     */
    private View createHeaderView(int position, View convertView, ViewGroup parent) {

    	View view;
    	CategoryHeader header = categories.get(positionToIndex(position));
    	HeaderViewHolder viewHolder = new HeaderViewHolder();

		view = inflater.inflate(FmLayoutRes.fm_near_category_title_layout, parent, false);
		viewHolder.titleView = (TextView) view.findViewById(FmIdRes.fm_near_category_header_title);
		viewHolder.moreButton = (Button) view.findViewById(FmIdRes.fm_near_category_header_btn_more);

		view.setTag(viewHolder);
		viewHolder.titleView.setText(header.title);
		viewHolder.moreButton.setOnClickListener(header.moreClickListener);

		return view;
    }

    private View createItemView(int position, View convertView, ViewGroup parent) {

    	View view;
    	RadioEntry channel = channels.get(positionToIndex(position));
		ChannelViewHolder viewHolder = null;

		// convertView 为 null 或其 tag 不是 ChannelViewHolder 时，重新创建 item
    	if (convertView == null) {
            viewHolder = new ChannelViewHolder();
    		view = inflater.inflate(FmLayoutRes.fm_listview_item_test, parent, false);

    		viewHolder.coverView = (ImageView) view.findViewById(FmIdRes.fm_near_img);
    		viewHolder.playMarkView = (ImageView) view.findViewById(FmIdRes.fm_near_play_mark);
    		viewHolder.channelNameView = (TextView) view.findViewById(FmIdRes.fm_near_channel_name);
    		viewHolder.channelHzView = (TextView) view.findViewById(FmIdRes.fm_near_channel_hz);
    		viewHolder.programNameView = (TextView) view.findViewById(FmIdRes.fm_near_program_name);
    		viewHolder.moreButton = (ImageView) view.findViewById(FmIdRes.fm_near_more_btn_view);
    		viewHolder.childView = view.findViewById(FmIdRes.fm_list_item_child_view);
    		viewHolder.collectView = (TextView) view.findViewById(FmIdRes.fm_near_collect);
    		viewHolder.showProgramView = (TextView) view.findViewById(FmIdRes.fm_near_show_program);
    		viewHolder.shareView = (TextView) view.findViewById(FmIdRes.fm_near_share);
    		viewHolder.peopleView = (TextView) view.findViewById(FmIdRes.fm_near_people);

    		view.setTag(viewHolder);
    	} else {
            // The adapter does not override getViewTypeCount, so a recycled header view can come
            // back here; its tag is a HeaderViewHolder, which fails the instanceof check.
            Object tag = convertView.getTag();
            if(tag instanceof  ChannelViewHolder)
                viewHolder = (ChannelViewHolder) tag;

            // A view without a ChannelViewHolder tag is replaced with a newly inflated channel
            // row.
            if(viewHolder == null) {
                viewHolder = new ChannelViewHolder();
                view = inflater.inflate(FmLayoutRes.fm_listview_item_test, parent, false);

                viewHolder.coverView = (ImageView) view.findViewById(FmIdRes.fm_near_img);
                viewHolder.playMarkView = (ImageView) view.findViewById(FmIdRes.fm_near_play_mark);
                viewHolder.channelNameView = (TextView) view.findViewById(FmIdRes.fm_near_channel_name);
                viewHolder.channelHzView = (TextView) view.findViewById(FmIdRes.fm_near_channel_hz);
                viewHolder.programNameView = (TextView) view.findViewById(FmIdRes.fm_near_program_name);
                viewHolder.moreButton = (ImageView) view.findViewById(FmIdRes.fm_near_more_btn_view);
                viewHolder.childView = view.findViewById(FmIdRes.fm_list_item_child_view);
                viewHolder.collectView = (TextView) view.findViewById(FmIdRes.fm_near_collect);
                viewHolder.showProgramView = (TextView) view.findViewById(FmIdRes.fm_near_show_program);
                viewHolder.shareView = (TextView) view.findViewById(FmIdRes.fm_near_share);
                viewHolder.peopleView = (TextView) view.findViewById(FmIdRes.fm_near_people);

                view.setTag(viewHolder);
            } else {
                view = convertView;
            }
    	}
    	// Binding runs for new and recycled views alike, so every view field and click listener is
    	// reset on each call.
    	bindChannel(viewHolder, position, channel);
    	return view;
    }

    /**
     * Rebinds every part of a channel row, including menu open state, because a recycled view may
     * still show another channel's state.
     */
    private void bindChannel(ChannelViewHolder holder, int position, RadioEntry channel) {

    	final int pos = position;

        // position becomes -1 only for the selected row, so the check below is true exactly when
        // pos == selectedPosition.
        position = position != selectedPosition ? position : -1;

        // The selected row gets the same image that toggleMoreButton sets when it marks a button
        // selected.
        if(pos != position) {
            holder.moreButton.setImageResource(FmDrawableRes.fm_item_more_btn_default_pressed);
        } else {
            holder.moreButton.setImageResource(FmDrawableRes.fm_item_more_btn_default_press);
        }

        // The listener captures pos and this holder, so a tap acts on the row as it was last
        // bound.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listView != null) {
                    // 显示/关闭 item 的快捷菜单
                    toggleSelection(pos, listView, holder.collectView, holder.moreButton, channel);
                    KpiStatistics.getInstance(context).reportKpi(7, 0, 0, 0, 0);
                }
            }
        });

        // Playing and current: shows the animated mark and starts it. Current but paused: shows
        // the same mark stopped. Otherwise the mark is hidden. An OutOfMemoryError while loading
        // the drawable is swallowed and the mark keeps its previous state.
        if (AppStatistics.isPlaying()
                && AppStatistics.getCurrentRadioId() == channel.getRadioId()) {
            try {
                holder.playMarkView.setImageResource(FmDrawableRes.fm_channel_play_anim);
                holder.playMarkView.setBackgroundResource(FmDrawableRes.radio_fm_channel_mark_bg);
                playAnimation = (AnimationDrawable) holder.playMarkView.getDrawable();
                playAnimation.start();
                holder.playMarkView.setVisibility(View.VISIBLE);

            } catch (OutOfMemoryError e) {

            }
        } else if (AppStatistics.hasCurrentRadio() && !AppStatistics.isPlaying()
                && AppStatistics.getCurrentRadioId() == channel.getRadioId()) {
            try {
                holder.playMarkView.setImageResource(FmDrawableRes.fm_channel_play_anim);
                holder.playMarkView.setBackgroundResource(FmDrawableRes.radio_fm_channel_mark_bg);
                holder.playMarkView.setVisibility(View.VISIBLE);
                playAnimation = (AnimationDrawable) holder.playMarkView.getDrawable();
                playAnimation.stop();
            } catch (OutOfMemoryError e) {

            }

        } else {
            // The mark must be hidden explicitly, or a recycled view would keep the mark of the
            // row it last showed.
            holder.playMarkView.setVisibility(View.GONE);
        }

        // Tags the mark view with the radio id so it can be matched to a channel later.
        holder.playMarkView.setTag(channel.getRadioId());
        // 设置频道名称
        holder.channelNameView.setText(channel.getName());

        // 设置电台频率，如果没有频率，就隐藏频率文本框
        if (!TextUtils.isEmpty(channel.getHz())) {
            holder.channelHzView.setText("FM " + channel.getHz());
            holder.channelHzView.setVisibility(View.VISIBLE);
        } else {
            holder.channelHzView.setVisibility(View.GONE);
        }

        // 设置频道节目
        if (holder.channelHzView.getVisibility() == View.VISIBLE) {
            // The separator is written only when a frequency is shown, so the text reads either
            // "FM 97.4  |  name" or just "name".
            holder.programNameView.setText("  |  ");
        } else {
            holder.programNameView.setText("");
        }

        // An empty program name falls back to the fixed live-program label, appended after any
        // separator.
        if (TextUtils.isEmpty(channel.getProgramName())) {
            holder.programNameView.append("直播节目");
        } else {
            holder.programNameView.append(String.valueOf(channel.getProgramName()));
        }

        // 设置收听人数
        if (channel.getListenerCount() > 99999) {
            holder.peopleView.setText("99999+");
        } else {
            holder.peopleView.setText(String.valueOf(channel.getListenerCount()));
        }

        // The cover view, the channel image URL and defaultLogo are passed to the image loader on
        // each bind.
        imageLoader.a(channel.getChannelImageUrl(), holder.coverView, 0F, 0F, 0xffeeeeee, 0,
                defaultLogo);

        // Collect toggles on the stored state in CollectManager, not on the button label, then
        // closes the menu.
        holder.collectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (CollectManager.getInstance().isCollect(channel.getRadioId())) {
                    clearSelection(pos, listView, holder.moreButton);

                    holder.collectView.setText("收藏");
                    holder.collectView.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources()
                            .getDrawable(FmDrawableRes.fm_list_item_uncollect_icon), null, null);

                    // The label and flag change at once, but CollectManager is only updated by a
                    // runnable posted 300 ms later, so isCollect still returns the old state until
                    // then.
                    collected = false;
                    Toast.makeText(context.getApplicationContext(), FmStringRes.fm_collect_cancel_tip, Toast.LENGTH_SHORT).show();

                    // 延迟 0.3s 后更新收藏状态
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CollectManager.getInstance().setCollect(channel, false, sourceType);
                        }
                    }, 300);

                    // The last KPI argument tells an uncollect (2) from a collect (1).
                    KpiStatistics.getInstance(context).reportKpi(5, 0, 0, 0, 2);

                    // 取消收藏
                    ServiceHelper.sendStatistics(new StatEvent(context, StatisticsKey.FM_NEAR_UNCOLLECT));
                } else {
                    clearSelection(pos, listView, holder.moreButton);

                    holder.collectView.setText("已收藏");
                    holder.collectView.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources()
                            .getDrawable(FmDrawableRes.fm_list_item_collect_icon), null, null);

                    collected = true;
                    Toast.makeText(context.getApplicationContext(), FmStringRes.fm_collect_success_tip, Toast.LENGTH_SHORT).show();

                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CollectManager.getInstance().setCollect(channel, true, sourceType);
                        }
                    }, 300);

                    KpiStatistics.getInstance(context).reportKpi(5, 0, 0, 0, 1);
                    // 收藏
                    ServiceHelper.sendStatistics(new StatEvent(context, StatisticsKey.FM_NEAR_COLLECT));
                }
            }
        });

        // Closes the menu before anything else, whether or not the app is online.
        holder.showProgramView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection(pos, listView, holder.moreButton);

                if(!EnvironmentManager.isOnline()) {
                    ViewUtils.showOfflineTip(context);
                } else {
                    // ProgramFragment receives the channel name and radio id under the keys
                    // radioName and radioKey.
                    final Bundle bundle = new Bundle();
                    bundle.putString("radioName", channel.getName());
                    bundle.putLong("radioKey", channel.getRadioId());
                    // The fragment starts 350 ms after the tap, posted on the tapped view.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fragment.startFragment(ProgramFragment.class, bundle);
                        }
                    }, 350);

                    // 打开节目表
                    ServiceHelper.sendStatistics(new StatEvent(context, StatisticsKey.FM_NEAR_SHOW_PROGRAM));

                }
            }
        });

        // Closes the menu first, then shares after 300 ms; shareChannel runs its own network
        // checks when that delay ends.
        holder.shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clearSelection(pos, listView, holder.moreButton);

                if(!EnvironmentManager.isOnline()) {
                    ViewUtils.showOfflineTip(context);
                } else {
                    if (channel != null) {
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                shareChannel(channel);
                            }
                        }, 300);
                    }

                    // 分享
                    ServiceHelper.sendStatistics(new StatEvent(context, StatisticsKey.FM_NEAR_SHARE));

                }
            }
        });

        // 设置点击后 collect_btn 和 more_btn 的状态
        try {
            // For the selected row the collect label comes from the collected field, which
            // toggleSelection and the collect button keep current.
            if (selectedPosition == pos) {
                // 保存有收藏的节目
                if (collected) {
                    holder.collectView.setText("已收藏");
                    holder.collectView.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources()
                            .getDrawable(FmDrawableRes.fm_list_item_collect_icon), null, null);
                } else {
                    holder.collectView.setText("收藏");
                    holder.collectView.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources()
                            .getDrawable(FmDrawableRes.fm_list_item_uncollect_icon), null, null);
                }

                // When QuickMenuAnimator reports an expansion at this position, the child view is
                // left alone so the binding does not cut into the animation.
                if (!QuickMenuAnimator.isPositionExpanded(pos)) {
                    holder.childView.setVisibility(View.VISIBLE);
                    ImageUtils.rotate(holder.moreButton, 180.0F);
                }
            } else {
                // Any other row is forced closed and its arrow reset, which clears menu state left
                // on recycled views.
                if (!QuickMenuAnimator.isPositionExpanded(pos)) {
                    holder.childView.setVisibility(View.GONE);
                    ImageUtils.rotate(holder.moreButton, 0.0F);
                }
            }

        } catch (OutOfMemoryError e) {

        }
    }

    /*
	 * 设置快捷菜单，一次只能有一个 item 有快捷菜单，要求：（1）当一个 item 展开时，另一个必须关闭；
	 * （2）当一个 item 关闭时，另一个 也关闭
	 */
    private void toggleSelection(int clickPosition, ListView listView, TextView collectView, ImageView moreButton,
                                 RadioEntry channel) {
        // Rejects negative positions and positions past the row count.
        if (clickPosition < 0 || clickPosition > getCount()) {
            return;
        }

        int lastPosition = -1;

        // Opening a new row closes the old one: the old position becomes lastPosition to collapse,
        // and the new one becomes selected.
        if (clickPosition != selectedPosition) {
            // 之前选中的项关闭，新选中的项展开快捷菜单项
            if (selectedPosition >= 0) {
                lastPosition = selectedPosition;
            }
            selectedPosition = clickPosition;

            ServiceHelper.sendStatistics(new StatEvent(context, StatisticsKey.FM_NEAR_OPEN_MENU));
        } else { // 之前选中的项和新选中的项相同时，均关闭
            // Tapping the open row again closes it: nothing is expanded (-1) and that row
            // collapses.
            selectedPosition = -1;
            lastPosition = clickPosition;
            clickPosition = -1;
        }

        // 保存当前电台是否已经添加收藏
        if (channel != null && collectView != null) {
            // The collected flag is read from CollectManager each time a menu is toggled, so the
            // bind that follows labels the button from it.
            if (CollectManager.getInstance().isCollect(channel.getRadioId())) {
                collectView.setText("已收藏");
                collectView.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources()
                        .getDrawable(FmDrawableRes.fm_list_item_collect_icon), null, null);
                collected = true;
            } else {
                collectView.setText("收藏");
                collectView.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources()
                        .getDrawable(FmDrawableRes.fm_list_item_uncollect_icon), null, null);
                collected = false;
            }
        }

        // Animates the expand and collapse, flips the more button, then rebinds all rows so other
        // rows drop stale menu state.
        QuickMenuAnimator.startMenuAnimation(clickPosition, lastPosition, listView);
        toggleMoreButton(moreButton);
        notifyDataSetChanged();
    }

    /**
     * Collapses the given row's menu and clears the selection; a negative pos only triggers a
     * rebind.
     */
    private void clearSelection(int pos, ListView listView, ImageView moreButton) {

        if (pos >= 0) {
            QuickMenuAnimator.startMenuAnimation(-1, pos, listView);
            selectedPosition = -1;
            toggleMoreButton(moreButton);
        }

        notifyDataSetChanged();
    }

    /**
     * Always stores the flag, but rebinds only when the change came from a source other than this
     * adapter's sourceType.
     */
    public void setCollectedState(boolean collected, int type) {
        this.collected = collected;
        if (type != sourceType) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns a CategoryHeader for header rows and a RadioEntry for channel rows, so callers must
     * check the type before casting.
     */
    @Override
    public Object getItem(int position) {

    	Object item = null;

    	switch (getItemViewType(position)) {
    		case TYPE_HEADER :
    			item = categories.get(positionToIndexOfType(position, TYPE_HEADER));
    			break;
    		case TYPE_ITEM :
    			item = channels.get(positionToIndexOfType(position, TYPE_ITEM));
    			break;
    	}
    	return item;
    }

	/**
	 * Header at position p reads index p / 4. A channel subtracts the headers at or before it, p /
	 * 4 + 1; for example, position 5 gives 5 - 2 = 3, the first channel of the second group.
	 */
	private int positionToIndex(int position) {
		int index = 0;

		switch (getItemViewType(position)) {
    		case TYPE_HEADER :
    			index = position / GROUP_SIZE;
    			break;
    		case TYPE_ITEM :
    			index = position - (position / GROUP_SIZE + 1);
    			break;
    	}
		return index;
	}

	// 当两种类型的数据交叉使用时
	private int positionToIndexOfType(int position, int type) {
		// Same arithmetic as positionToIndex, except the caller supplies the type; an unknown type
		// gives index 0.
		int index = 0;

		switch (type) {
    		case TYPE_HEADER :
    			index = position / GROUP_SIZE;
    			break;
    		case TYPE_ITEM :
    			index = position - (position / GROUP_SIZE + 1);
    			break;
    	}
		return index;
	}

    @Override
    public int getItemViewType(int position) {
    	// Positions divisible by 4 are headers: 0, 4 and 8 are headers, and 1 to 3 and 5 to 7 are
    	// channels.
    	return position % GROUP_SIZE == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    /**
     * Flips the selected flag and swaps the arrow image to match, so each call reverses the
     * previous one.
     */
    private void toggleMoreButton(ImageView moreButton) {

        if (moreButton.isSelected()) {
            moreButton.setImageResource(FmDrawableRes.fm_item_more_btn_default_press);
            moreButton.setSelected(false);
        } else {
            moreButton.setImageResource(FmDrawableRes.fm_item_more_btn_default_pressed);
            moreButton.setSelected(true);
        }

    }

    /**
     * Set as the tag of header views; that tag is what keeps createItemView from reusing them.
     */
    class HeaderViewHolder {
    	TextView titleView;
    	Button moreButton;
    }

    /**
     * Caches the views of one channel row; the same holder serves every channel the recycled view
     * shows later.
     */
    static class ChannelViewHolder {
        ImageView coverView; // 频道封面
        ImageView playMarkView; // 频道播放状态
        TextView channelNameView; // 频道名称
        TextView channelHzView; // 电台频率
        TextView programNameView; // 频道节目单
        ImageView moreButton; // 频道更多图标
        /**
         * Container of the quick menu, shown or hidden by the expand state.
         */
        View childView;
        TextView collectView; // 收藏
        TextView showProgramView; // 节目表
        TextView shareView;
        TextView peopleView; // 播放人数
    }
    
    /**
     * Title and click listener for one header row; the listener is attached to the header's more
     * button.
     */
    public class CategoryHeader {
    	String title;
    	View.OnClickListener moreClickListener;
    	public CategoryHeader(String title, View.OnClickListener listener) {
    		this.title = title;
    		moreClickListener = listener;
    	}
    }

    /**
     * Handles a tap on a category header's more button: it reports a statistic for the category,
     * then opens the channel list for that category.
     */
    public class CategoryClickListener implements View.OnClickListener {

    	private int categoryType;
    	private String categoryTitle;
    	private FmNearFragment fragment;

    	public CategoryClickListener(int type, String title, FmNearFragment fragment) {
    		categoryType = type;
    		this.fragment = fragment;
    		categoryTitle = title;
    	}

		@Override
		public void onClick(View v) {
			// Only types 1, 2, 4, 6 and 9 send a statistic; any other type skips straight to
			// opening the fragment.
			switch (categoryType) {
				case 1 :
					ServiceHelper.sendStatistics(new StatEvent(context, StatisticsKey.FM_NEAR_CATEGORY_1));
					break;
				case 2 :
					ServiceHelper.sendStatistics(new StatEvent(context, StatisticsKey.FM_NEAR_CATEGORY_2));
					break;
				case 4 :
					ServiceHelper.sendStatistics(new StatEvent(context, StatisticsKey.FM_NEAR_CATEGORY_4));
					break;
				case 6 :
					ServiceHelper.sendStatistics(new StatEvent(context, StatisticsKey.FM_NEAR_CATEGORY_6));
					break;
				case 9 :
					ServiceHelper.sendStatistics(new StatEvent(context, StatisticsKey.FM_NEAR_CATEGORY_9));
					break;
			}
			// The category title and type reach FmCategoryChannelFragment under the
			// fm_near_category_title and fm_near_category_index keys.
			final Bundle bundle = new Bundle();
            bundle.putString("fm_near_category_title", categoryTitle);
            bundle.putInt("fm_near_category_index", categoryType);
            fragment.startFragment(FmCategoryChannelFragment.class, bundle);
		}
    }
}
