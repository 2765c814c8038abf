/*
 * Binds a list of radio entries to a ListView. Each row shows a name, a cover image, a play or
 * pause mark and a hidden action row with a collect toggle and a remove-from-recent button. At
 * most one action row is open at a time. The tap handlers update expandedPosition and collected
 * through handleItemMore or resetExpanded and then call notifyDataSetChanged, so getItemView
 * redraws every visible row from that shared state. displayMode 1 hides the remove button and
 * drops an entry from the list when it is uncollected, while mode 2 shows the remove button. In
 * selection mode the rows show checkboxes instead of the more button, and checked positions are
 * tracked and counted for an OnSelectionCountListener.
 */
package com.zaltatro.fm.mycenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.common.utils.ImageUtils;
import com.zaltatro.common.volley.toolbox.f;
import com.zaltatro.fm.db.dao.RadioListDao;
import com.zaltatro.fm.stats.KpiStatistics;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.views.CollectTextView;
import com.zaltatro.res.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class RadioChannelAdapter extends BaseAdapter {
    private BitmapDrawable defaultLogo;
    private LayoutInflater inflater;
    private ArrayList<Long> recentIds;
    private f imageLoader;
    private Activity activity;
    private final ListView listView;
    private int displayMode;
    private boolean selectionMode = false;
    private boolean selectAll = false;
    /**
     * Keys are list positions, not radio ids. Only the presence of a key matters, because every
     * stored value is true.
     */
    private HashMap<Integer, Boolean> selectedPositions = new HashMap();
    private RadioChannelAdapter.OnSelectionCountListener selectionListener;
    private ArrayList<RadioEntry> entries;
    /**
     * Set to -1 when no action row is open; otherwise it holds the index in entries of the open
     * row.
     */
    private int expandedPosition = -1;
    /**
     * Collect state of the open row, cached when it opens or when its collect button is tapped;
     * getItemView reads it only for the row at expandedPosition.
     */
    private boolean collected = false;
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            boolean returnValue = true;
            // In selection mode the press is consumed without any action.
            if(!RadioChannelAdapter.this.selectionMode) {
                returnValue = false;
                // List positions include header views; for example, with one header a long press
                // on list position 3 opens the entry at index 2, and a press on the header gives
                // -1, which returns false so the list handles it.
                position -= RadioChannelAdapter.this.listView.getHeaderViewsCount();
                TextView collectText = (TextView)view.findViewById(R.id.fm_mine_collect);
                ImageView moreButton = (ImageView)view.findViewById(R.id.fm_mine_more_btn_view);
                if(position >= 0) {
                    RadioChannelAdapter.this.handleItemMore(position, RadioChannelAdapter.this.listView, collectText, moreButton, RadioChannelAdapter.this.entries.get(position));
                    returnValue = true;
                }
            }

            return returnValue;
        }
    };

    /**
     * Registers the long-click listener on the given list, so the list's previous long-click
     * listener is replaced.
     */
    public RadioChannelAdapter(Activity activity, f imageLoader, ListView listView, int displayMode) {
        this.activity = activity;
        this.listView = listView;
        this.displayMode = displayMode;
        this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.entries = new ArrayList();
        this.recentIds = new ArrayList(1);
        this.imageLoader = imageLoader;
        this.listView.setOnItemLongClickListener(this.itemLongClickListener);
        // Builds the placeholder cover once. The default logo is scaled to a square of
        // fm_channel_img_width pixels per side and given a zero-radius round-corner pass, then
        // shared by every row.
        Bitmap bitmap = ImageUtils.toRoundCorner(ImageUtils.scaleBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.radio_play_default_logo), activity.getResources().getDimensionPixelSize(R.dimen.fm_channel_img_width), activity.getResources().getDimensionPixelSize(R.dimen.fm_channel_img_width)), 0.0F);
        this.defaultLogo = new BitmapDrawable(bitmap);
    }

    /**
     * Returns the live backing list; callers that change it must call notifyDataSetChanged
     * themselves.
     */
    public synchronized ArrayList<RadioEntry> getEntries() {
        return this.entries;
    }

    public int getCount() {
        return this.entries.size();
    }

    public Object getItem(int i) {
        return this.entries.get(i);
    }

    public long getItemId(int i) {
        // The id is the row position, so an entry's id changes when an earlier entry is removed.
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return this.getItemView(position, convertView, parent);
    }

    public View getItemView(final int position, View convertView, ViewGroup parent) {
        final RadioEntry entry = this.entries.get(position);
        ViewHolder holder;
        // A recycled row keeps its holder in the view tag, so findViewById runs only when a row is
        // first inflated.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.fm_mine_fm_adapter_item, null);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.fm_item_select);
            holder.coverImage = (ImageView)convertView.findViewById(R.id.fm_mine_fm_image_url);
            holder.playMark = (ImageView)convertView.findViewById(R.id.fm_mine_fm_play_mark);
            holder.nameText = (TextView)convertView.findViewById(R.id.fm_mine_fm_txt_name);
            holder.moreButton = (ImageView)convertView.findViewById(R.id.fm_mine_more_btn_view);
            holder.moreLayout = convertView.findViewById(R.id.fm_mine_more_layout);
            holder.childView = convertView.findViewById(R.id.fm_mine_item_child_view);
            holder.childContentLayout = convertView.findViewById(R.id.fm_list_item_child_content_layout);
            holder.collectView = (CollectTextView)convertView.findViewById(R.id.fm_mine_collect);
            holder.deleteText = (TextView)convertView.findViewById(R.id.fm_mine_delete);
            holder.divider = convertView.findViewById(R.id.fm_channel_divider);
            holder.collectLayout = (RelativeLayout)convertView.findViewById(R.id.fm_mine_collect_layout);
            holder.deleteLayout = (RelativeLayout)convertView.findViewById(R.id.fm_mine_delete_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.nameText.setText(entry.getName());
        holder.childContentLayout.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_IN);
        // The expanded row shows its more button as selected and hides the divider
        if(position == this.expandedPosition) {
            holder.moreButton.setSelected(true);
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.moreButton.setSelected(false);
            holder.divider.setVisibility(View.VISIBLE);
        }

        // The holder is copied into a final local so the anonymous listeners below can capture it.
        final ViewHolder finalHolder = holder;
        // Listeners are attached again on each bind, so the position and entry they capture match
        // the row currently shown in the recycled view.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(RadioChannelAdapter.this.listView != null) {
                    RadioChannelAdapter.this.handleItemMore(position, RadioChannelAdapter.this.listView, finalHolder.collectView, finalHolder.moreButton, entry);
                }

            }
        });
        holder.moreLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(RadioChannelAdapter.this.listView != null) {
                    RadioChannelAdapter.this.handleItemMore(position, RadioChannelAdapter.this.listView, finalHolder.collectView, finalHolder.moreButton, entry);
                }

            }
        });
        // For any other displayMode the remove layout keeps whatever visibility the view already
        // had.
        if(this.displayMode == 1) {
            holder.deleteLayout.setVisibility(View.GONE);
        } else if(this.displayMode == 2) {
            holder.deleteLayout.setVisibility(View.VISIBLE);
        }

        holder.collectLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // With no network only a tip is shown; the collect state and the open row stay as
                // they are.
                if(!NetworkUtils.isNetworkAvailable()) {
                    NetworkUtils.showNetworkTip(1010);
                } else {
                    // The branch is chosen from CollectManager at tap time, not from the cached
                    // collected flag.
                    if(CollectManager.getInstance().isCollect(entry.getRadioId())) {
                        // The open row is collapsed and the label is switched at once, while the
                        // stored change waits 300 ms on the tapped view's queue.
                        RadioChannelAdapter.this.resetExpanded(position, RadioChannelAdapter.this.listView, finalHolder.moreButton);
                        finalHolder.collectView.setText("收藏");
                        finalHolder.collectView.setCompoundDrawablesWithIntrinsicBounds(RadioChannelAdapter.this.activity.getResources().getDrawable(R.drawable.fm_list_item_uncollect_icon), null, null, null);
                        RadioChannelAdapter.this.collected = false;
                        Toast.makeText(RadioChannelAdapter.this.activity.getApplicationContext(), R.string.fm_collect_cancel_tip, Toast.LENGTH_SHORT).show();
                        v.postDelayed(new Runnable() {
                            public void run() {
                                // Only in displayMode 1 does uncollecting also remove the entry
                                // from this list; in other modes the row stays and only its state
                                // changes.
                                if(RadioChannelAdapter.this.displayMode == 1) {
                                    RadioChannelAdapter.this.getEntries().remove(entry);
                                    RadioChannelAdapter.this.notifyDataSetChanged();
                                }

                                CollectManager.getInstance().setCollect(entry, false, 4);
                            }
                        }, 300L);
                        KpiStatistics.getInstance(RadioChannelAdapter.this.activity).reportKpi(5, 0L, 0L, 0, 2);
                        ServiceHelper.sendStatistics(new StatEvent(RadioChannelAdapter.this.activity, StatisticsKey.CANCEL_COLLECT));
                    } else {
                        RadioChannelAdapter.this.resetExpanded(position, RadioChannelAdapter.this.listView, finalHolder.moreButton);
                        finalHolder.collectView.setText(RadioChannelAdapter.this.activity.getString(R.string.fm_favourite_cancel));
                        finalHolder.collectView.setCompoundDrawablesWithIntrinsicBounds(RadioChannelAdapter.this.activity.getResources().getDrawable(R.drawable.fm_list_item_collect_icon), null, null, null);
                        RadioChannelAdapter.this.collected = true;
                        Toast.makeText(RadioChannelAdapter.this.activity.getApplicationContext(), R.string.fm_collect_success_tip, Toast.LENGTH_SHORT).show();
                        // Collecting never removes a row; after the delay the new state is saved
                        // and the list is redrawn.
                        v.postDelayed(new Runnable() {
                            public void run() {
                                CollectManager.getInstance().setCollect(entry, true, 4);
                                RadioChannelAdapter.this.notifyDataSetChanged();
                            }
                        }, 300L);
                        KpiStatistics.getInstance(RadioChannelAdapter.this.activity).reportKpi(5, 0L, 0L, 0, 1);
                        ServiceHelper.sendStatistics(new StatEvent(RadioChannelAdapter.this.activity, StatisticsKey.COLLECT));
                    }

                }
            }
        });
        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The arguments fill the two placeholders in order: the radio id as key and the
                // literal 2 as type.
                String[] args = new String[]{ "" + entry.getRadioId(), "" + 2 };
                // The database row is deleted at once, but the entry leaves the in-memory list
                // only 300 ms later, so the row stays visible until then.
                RadioListDao.getInstance().delete("key = ? and type = ? ", args);
                RadioChannelAdapter.this.resetExpanded(position, RadioChannelAdapter.this.listView, finalHolder.moreButton);
                v.postDelayed(new Runnable() {
                    public void run() {
                        RadioChannelAdapter.this.getEntries().remove(entry);
                        RadioChannelAdapter.this.notifyDataSetChanged();
                        // Tell other pages that the recent list changed
                        Intent intent = new Intent("KG_RECENT_FROM_WHERE_PAGE");
                        intent.putExtra("KG_RECENT_FROM_WHERE_PAGE", 1);
                        BroadcastHelper.sendBroadcast(intent);
                        BroadcastHelper.sendBroadcast(new Intent("KG_ACTION_RECENT_DATA"));
                    }
                }, 300L);
                Toast.makeText(RadioChannelAdapter.this.activity.getApplicationContext(), "已从最近收听中移除", Toast.LENGTH_SHORT).show();
                ServiceHelper.sendStatistics(new StatEvent(RadioChannelAdapter.this.activity, StatisticsKey.REMOVE_RECENT));
            }
        });
        // The open row's label and icon are redrawn from collected because the recycled view may
        // show another entry's state.
        if(this.expandedPosition == position) {
            if(this.collected) {
                holder.collectView.setText(this.activity.getString(R.string.fm_favourite_cancel));
                holder.collectView.setCompoundDrawablesWithIntrinsicBounds(this.activity.getResources().getDrawable(R.drawable.fm_list_item_collect_icon), null, null, null);
            } else {
                holder.collectView.setText("收藏");
                holder.collectView.setCompoundDrawablesWithIntrinsicBounds(this.activity.getResources().getDrawable(R.drawable.fm_list_item_uncollect_icon), null, null, null);
            }

            // Rows that QuickMenuUtils reports as a menu position keep their current child
            // visibility and arrow rotation. Other rows are set directly: the open row is shown
            // with its arrow at 180 degrees and a closed row is hidden at 0.
            if(!QuickMenuUtils.isMenuPosition(position)) {
                holder.childView.setVisibility(View.VISIBLE);
                ImageUtils.rotate(holder.moreButton, 180.0F);
            }
        } else if(!QuickMenuUtils.isMenuPosition(position)) {
            holder.childView.setVisibility(View.GONE);
            ImageUtils.rotate(holder.moreButton, 0.0F);
        }

        if(this.selectionMode) {
            // The listener is attached before setChecked below. A state change made by setChecked
            // therefore runs it too, writing back the same entry and reporting the count again.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        RadioChannelAdapter.this.selectedPositions.put(position, Boolean.valueOf(true));
                    } else {
                        RadioChannelAdapter.this.selectedPositions.remove(Integer.valueOf(position));
                    }

                    if(RadioChannelAdapter.this.selectionListener != null) {
                        RadioChannelAdapter.this.selectionListener.onSelectionCountChanged(RadioChannelAdapter.this.selectedPositions.size());
                    }

                }
            });
            if(this.selectedPositions.containsKey(Integer.valueOf(position))) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            holder.checkBox.setVisibility(View.VISIBLE);
            holder.moreButton.setVisibility(View.INVISIBLE);
        } else {
            // Unchecks and hides the box so a recycled row drawn outside selection mode shows no
            // old tick.
            holder.checkBox.setChecked(false);
            holder.checkBox.setVisibility(View.GONE);
            holder.moreButton.setVisibility(View.VISIBLE);
        }

        this.imageLoader.a(entry.getChannelImageUrl(), holder.coverImage, 0.0F, 0.0F, -1118482, 0, this.defaultLogo);
        // The current radio shows the play icon while playing and the pause icon when it is loaded
        // but not playing; every other row hides the mark.
        if(AppStatistics.isPlaying() && AppStatistics.getCurrentRadioId() == entry.getRadioId()) {
            try {
                holder.playMark.setImageResource(R.drawable.radio_ic_playing_bar_play);
                holder.playMark.setBackgroundResource(R.drawable.radio_fm_channel_mark_bg);
                holder.playMark.setVisibility(View.VISIBLE);
            } catch (OutOfMemoryError error) {
                ;
            }
        } else if(AppStatistics.hasCurrentRadio() && !AppStatistics.isPlaying() && AppStatistics.getCurrentRadioId() == entry.getRadioId()) {
            try {
                holder.playMark.setImageResource(R.drawable.radio_ic_playing_bar_pause);
                holder.playMark.setBackgroundResource(R.drawable.radio_fm_channel_mark_bg);
                holder.playMark.setVisibility(View.VISIBLE);
            } catch (OutOfMemoryError error) {
                ;
            }
        } else {
            holder.playMark.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * A null list is ignored. Nothing is redrawn here, so the caller must call
     * notifyDataSetChanged.
     */
    public void addEntries(ArrayList<RadioEntry> entryList) {
        if(entryList != null) {
            this.entries.addAll(entryList);
        }

    }

    public synchronized ArrayList<RadioEntry> getEntryList() {
        return this.entries;
    }

    /**
     * Only the entries are cleared; expandedPosition and selectedPositions keep their values.
     */
    public void clearEntries() {
        this.entries.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return this.selectionMode;
    }

    /**
     * The list is not redrawn here; checkboxes appear or hide on the next getView pass.
     */
    public void setSelectionMode(boolean mode) {
        this.selectionMode = mode;
    }

    /**
     * Selecting all puts keys 0 to size-1, for example 0 to 4 for five entries. The selection
     * listener is not called and the list is not redrawn.
     */
    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
        if(selectAll) {
            for(int i = 0; i < this.entries.size(); ++i) {
                this.selectedPositions.put(Integer.valueOf(i), Boolean.valueOf(true));
            }
        } else {
            this.selectedPositions.clear();
        }

    }

    public int getSelectedCount() {
        return this.selectedPositions.size();
    }

    /**
     * Returns the map's live key set, which changes as checkboxes are toggled.
     */
    public Set<Integer> getSelectedPositions() {
        return this.selectedPositions.keySet();
    }

    public void setSelectionListener(RadioChannelAdapter.OnSelectionCountListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Caches the views of one inflated row so getItemView can rebind them without searching the
     * tree again.
     */
    static class ViewHolder {
        CheckBox checkBox;
        ImageView coverImage;
        ImageView playMark;
        TextView nameText;
        ImageView moreButton;
        View moreLayout;
        View childView;
        View childContentLayout;
        CollectTextView collectView;
        TextView deleteText;
        View divider;
        RelativeLayout collectLayout;
        RelativeLayout deleteLayout;
    }

    // Expands the action row of the given position and collapses the previous one,
    // or collapses it when it is already expanded.
    private void handleItemMore(int position, ListView listView, TextView collectTextView, ImageView moreImageView, RadioEntry radioEntry) {
        // Opening a new row closes the old one: with row 2 open, a tap on row 5 gives hidePosition
        // 2, sets expandedPosition to 5 and animates (5, 2). A second tap on row 5 gives
        // hidePosition 5, sets both expandedPosition and position to -1 and animates (-1, 5).
        if(position >= 0 && position <= this.getCount()) {
            int hidePosition;
            if(position != this.expandedPosition) {
                if(this.expandedPosition >= 0) {
                    hidePosition = this.expandedPosition;
                } else {
                    hidePosition = -1;
                }

                this.expandedPosition = position;
                ServiceHelper.sendStatistics(new StatEvent(this.activity, StatisticsKey.MORE_MENU_OPEN));
            } else {
                hidePosition = position;
                this.expandedPosition = -1;
                position = -1;
            }

            // The label is refreshed from CollectManager, and collected is cached so later
            // getItemView passes draw the open row the same way.
            if(radioEntry != null && collectTextView != null) {
                if(CollectManager.getInstance().isCollect(radioEntry.getRadioId())) {
                    collectTextView.setText(this.activity.getString(R.string.fm_favourite_cancel));
                    collectTextView.setCompoundDrawablesWithIntrinsicBounds(this.activity.getResources().getDrawable(R.drawable.fm_list_item_collect_icon), null, null, null);
                    this.collected = true;
                } else {
                    collectTextView.setText("收藏");
                    collectTextView.setCompoundDrawablesWithIntrinsicBounds(this.activity.getResources().getDrawable(R.drawable.fm_list_item_uncollect_icon), null, null, null);
                    this.collected = false;
                }
            }

            QuickMenuUtils.startMenuAnimation(position, hidePosition, listView);
            // Flips the tapped more button's selected state; notifyDataSetChanged then sets it
            // again for every row from expandedPosition.
            this.toggleSelectedState(moreImageView);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Closes the given row rather than reading expandedPosition. A negative position skips the
     * animation and only redraws the list.
     */
    private void resetExpanded(int position, ListView listView, ImageView moreImageView) {
        if(position >= 0) {
            QuickMenuUtils.startMenuAnimation(-1, position, listView);
            this.expandedPosition = -1;
            this.toggleSelectedState(moreImageView);
        }

        this.notifyDataSetChanged();
    }

    /**
     * Only stores the value; the caller must refresh the list for rows to show it.
     */
    public void setExpandedPosition(int expandedPosition) {
        this.expandedPosition = expandedPosition;
    }

    private void toggleSelectedState(ImageView imageView) {
        if(imageView.isSelected()) {
            imageView.setSelected(false);
        } else {
            imageView.setSelected(true);
        }

    }

    /**
     * Receives the new size of selectedPositions after each checkbox change made in selection
     * mode.
     */
    public interface OnSelectionCountListener {
        void onSelectionCountChanged(int count);
    }
}
