/*
 * Binds a list of RadioEntry items to ListView rows and gives each row an expandable menu with
 * favourite, show-program and share actions. Each row shows a logo, name, frequency, program name,
 * listener count and a play or pause mark. The adapter keeps one selected row index: tapping a
 * row's more button or long-pressing a row goes through selectItem, which updates that index,
 * starts a QuickMenuAnimator animation between the new and previous rows, and rebinds the list.
 * The menu actions first collapse the row through collapseItem and then do their work, some after
 * a postDelayed delay. The collected flag carries the selected row's favourite state between
 * selectItem, the favourite click, setFavourite and getView, and each notifyDataSetChanged call
 * restores the scroll offset.
 */
package com.zaltatro.fm.nearpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.resource.fm.FmDimenRes;
import com.zaltatro.resource.fm.FmDrawableRes;
import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.resource.fm.FmStringRes;
import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.base.AbsFrameworkFragment;
import com.zaltatro.common.environment.EnvironmentManager;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.skinpro.entity.SkinColorType;
import com.zaltatro.common.skinpro.widget.SkinBasicTransIconBtn;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.common.utils.ImageUtils;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.common.volley.toolbox.f;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.share.RadioShareTask;
import com.zaltatro.fm.stats.KpiStatistics;
import com.zaltatro.fm.mycenter.CollectManager;
import com.zaltatro.fm.program.ProgramFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class NearChannelAdapter
   extends BaseAdapter
{
  private final Context context;
  /**
   * Rounded, scaled default channel logo built in the constructor; it stays null if building it
   * throws, and recycle drops it.
   */
  private BitmapDrawable defaultLogo;
  /**
   * Page code passed to CollectManager when a favourite changes, and compared in setFavourite to
   * skip a refresh for the same page.
   */
  private int fromPage;
  /**
   * Rows shown by the adapter; getCount, getEntry and getView all read this list.
   */
  private final ArrayList<RadioEntry> entries;
  private final AbsFrameworkFragment fragment;
  private final f imageLoader;
  private final ListView listView;
  /**
   * Kept in step with entries by addEntries, clear and recycle; nothing in this class reads it
   * apart from getOriginalEntries.
   */
  private final ArrayList<RadioEntry> originalEntries;
  private final LayoutInflater inflater;
  /**
   * Index into entries of the row whose menu is open, or -1 when no menu is open.
   */
  private int selectedPosition = -1;
  /**
   * Favourite state of the selected row, as last set by selectItem, a favourite click or
   * setFavourite; getView reads it only for the row at selectedPosition.
   */
  private boolean collected = false;
  /**
   * Picks the search row layout at inflate time and the search variants of the statistics events.
   */
  private boolean searchMode;
  /**
   * Installed on the list by the constructor, so a long press opens or closes the same menu as the
   * more button.
   */
  private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener()
  {
    {
      if (DebugFlags.enabled)
      {
        System.out.println(Hack.class);
      }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id)
    {
      boolean handled = false;
      // The listener's position counts header rows, but entries does not; with one header,
      // position 3 becomes index 2.
      int index = position - NearChannelAdapter.this.listView.getHeaderViewsCount();
      TextView collectText = (TextView)itemView.findViewById(FmIdRes.fm_near_collect);
      ImageView moreButton = (ImageView)itemView.findViewById(FmIdRes.fm_near_more_btn_view);
      // Header and footer rows fall outside 0 to getCount()-1 and return false, leaving the press
      // unconsumed.
      if ((index >= 0) && (index < NearChannelAdapter.this.getCount()))
      {
        NearChannelAdapter.this.selectItem(index, NearChannelAdapter.this.listView, collectText, moreButton, NearChannelAdapter.this.entries.get(index));
        handled = true;
      }
      return handled;
    }
  };

  @Override
  public Object getItem(int position)
  {
    // Returns the entry itself; an out-of-range position throws from ArrayList.get.
    return getEntry(position);
  }

  /**
   * Needs a fragment already attached to an activity, since the context, inflater and resources
   * all come from getActivity().
   */
  public NearChannelAdapter(AbsFrameworkFragment fragment, ListView listView, f imageLoader, int fromPage)
  {
    this.fragment = fragment;
    this.context = fragment.getActivity();
    this.inflater = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    this.entries = new ArrayList<>();
    this.originalEntries = new ArrayList<>();
    this.imageLoader = imageLoader;
    this.listView = listView;
    this.fromPage = fromPage;
    // Replaces any long-click listener that was set on the list before this adapter was built.
    this.listView.setOnItemLongClickListener(this.itemLongClickListener);
    try
    {
      Bitmap logo = BitmapFactory.decodeResource(this.context.getResources(), FmDrawableRes.radio_play_default_logo);
      // Scales to the fm_channel_img_width dimension on both sides, giving a square logo.
      Bitmap scaled = ImageUtils.scaleBitmap(logo, this.context.getResources().getDimensionPixelSize(FmDimenRes.fm_channel_img_width), this.context.getResources().getDimensionPixelSize(FmDimenRes.fm_channel_img_width));
      this.defaultLogo = new BitmapDrawable(ImageUtils.toRoundCorner(scaled, 0.0F));
    }
    catch (Throwable throwable)
    {
      // Any failure while decoding or scaling is only printed; defaultLogo then stays null and
      // rows bind with no default drawable.
      throwable.printStackTrace();
    }
  }

  /**
   * Appends to both lists without notifying; duplicates are kept and a null list is ignored. The
   * new rows appear after the next notifyDataSetChanged.
   */
  public void addEntries(ArrayList<RadioEntry> list)
  {
    if (list != null)
    {
      this.entries.addAll(list);
      this.originalEntries.addAll(list);
    }
  }

  /**
   * Returns the internal list itself, so a caller that changes it changes what the adapter shows.
   */
  public synchronized ArrayList<RadioEntry> getEntries()
  {
    return this.entries;
  }

  public synchronized ArrayList<RadioEntry> getOriginalEntries()
  {
    return this.originalEntries;
  }

  /**
   * Does not reset selectedPosition or notify the list.
   */
  public void clear()
  {
    this.entries.clear();
    this.originalEntries.clear();
  }

  /**
   * Empties both lists and drops the default logo, so rows bound after this get no default
   * drawable.
   */
  public void recycle()
  {
    if (this.entries != null)
      this.entries.clear();
    if (this.originalEntries != null)
      this.originalEntries.clear();
    if (this.defaultLogo != null)
      this.defaultLogo = null;
  }

  /**
   * Checks run in order and stop at the first that fails: network through the application context
   * (toast), then EnvironmentManager online state (offline tip), then the no-argument network
   * check (network tip with code 1010). A RadioShareTask is built for the entry only when all
   * three pass.
   */
  private void share(RadioEntry entry)
  {
    if (!NetworkUtils.isNetworkAvailable(this.context.getApplicationContext()))
    {
      Toast.makeText(this.context, this.context.getString(FmStringRes.comm_no_network), Toast.LENGTH_SHORT).show();
    }
    else if (!EnvironmentManager.isOnline())
    {
      ViewUtils.showOfflineTip(this.context);
    }
    else if (!NetworkUtils.isNetworkAvailable())
    {
      NetworkUtils.showNetworkTip(1010);
    }
    else
    {
      // The share parameters mark the share as not coming from the play page and give a fixed
      // value for the screenshot path.
      HashMap<String, Object> shareParams = new HashMap<>();
      shareParams.put("from_play_page", false);
      shareParams.put("play_page_screenshot_path", "fm_path");
      new RadioShareTask(entry, shareParams).share(this.context);
    }
  }

  @Override
  public int getCount()
  {
    return this.entries.size();
  }

  public RadioEntry getEntry(int position)
  {
    return this.entries.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    // Ids are positions, so they change whenever the list content shifts.
    return position;
  }

  @Override
  public void notifyDataSetChanged()
  {
    super.notifyDataSetChanged();
    // keep the list at its current scroll position
    int firstVisible = this.listView.getFirstVisiblePosition();
    View firstChild = this.listView.getChildAt(0);
    int top = firstChild != null ? firstChild.getTop() : 0;
    // Passing the current first visible index and its child's top offset, for example index 4 at
    // -30 pixels, puts that row back at the same offset after the data change; with no children
    // the offset is 0.
    this.listView.setSelectionFromTop(firstVisible, top);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    // Throws for a position outside entries, so getCount must match the list given to the
    // ListView.
    final RadioEntry entry = this.entries.get(position);
    final ViewHolder holder;
    // New rows are inflated and their child views cached in a ViewHolder tag; recycled rows reuse
    // that holder.
    if (convertView == null)
    {
      holder = new ViewHolder();
      View itemView;
      // The layout is chosen only when a row is first inflated, so rows recycled after
      // setSearchMode changes keep their earlier layout.
      if (this.searchMode)
      {
        itemView = this.inflater.inflate(FmLayoutRes.fm_listview_item_search, parent, false);
      }
      else
      {
        itemView = this.inflater.inflate(FmLayoutRes.fm_listview_item_test, parent, false);
      }
      holder.channelImage = ((ImageView)itemView.findViewById(FmIdRes.fm_near_img));
      holder.playMark = ((ImageView)itemView.findViewById(FmIdRes.fm_near_play_mark));
      holder.channelName = ((TextView)itemView.findViewById(FmIdRes.fm_near_channel_name));
      holder.channelHz = ((TextView)itemView.findViewById(FmIdRes.fm_near_channel_hz));
      holder.programName = ((TextView)itemView.findViewById(FmIdRes.fm_near_program_name));
      holder.moreButton = ((ImageView)itemView.findViewById(FmIdRes.fm_near_more_btn_view));
      holder.moreLayout = itemView.findViewById(FmIdRes.fm_near_more_layout);
      holder.channelDivider = itemView.findViewById(FmIdRes.fm_channel_divider);
      holder.childView = itemView.findViewById(FmIdRes.fm_list_item_child_view);
      holder.childContentLayout = itemView.findViewById(FmIdRes.fm_list_item_child_content_layout);
      holder.collectText = ((TextView)itemView.findViewById(FmIdRes.fm_near_collect));
      holder.showProgramText = ((TextView)itemView.findViewById(FmIdRes.fm_near_show_program));
      holder.shareText = ((TextView)itemView.findViewById(FmIdRes.fm_near_share));
      holder.peopleText = ((TextView)itemView.findViewById(FmIdRes.fm_near_people));
      holder.peopleIcon = ((SkinBasicTransIconBtn)itemView.findViewById(FmIdRes.fm_near_people_ic));
      holder.collectLayout = ((RelativeLayout)itemView.findViewById(FmIdRes.fm_near_collect_layout));
      holder.showProgramLayout = ((RelativeLayout)itemView.findViewById(FmIdRes.fm_near_show_program_layout));
      holder.shareLayout = ((RelativeLayout)itemView.findViewById(FmIdRes.fm_near_share_layout));
      itemView.setTag(holder);
      convertView = itemView;
    }
    else
    {
      holder = (ViewHolder)convertView.getTag();
    }
    // The skin colour type is set on every bind, like the row fields below, because a recycled row
    // still holds the values from its previous entry.
    holder.peopleIcon.setSkinColorType(SkinColorType.SECONDARY);
    // The child background's colour filter is cleared on each bind, so recycled rows do not keep a
    // filter from earlier use.
    holder.childContentLayout.getBackground().clearColorFilter();
    // True only for the selected row. If position equals selectedPosition, the left side is -1,
    // which differs from any real position; otherwise it is position itself and the test fails.
    // The selected row shows its more button as selected and hides the divider.
    if ((position != this.selectedPosition ? position : -1) != position)
    {
      holder.moreButton.setSelected(true);
      holder.channelDivider.setVisibility(View.GONE);
    }
    else
    {
      holder.moreButton.setSelected(false);
      holder.channelDivider.setVisibility(View.VISIBLE);
    }
    // Listeners are set again on each bind, so they capture this row's position, entry and holder
    // rather than those of the row the view was recycled from.
    holder.moreLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (NearChannelAdapter.this.listView != null)
        {
          NearChannelAdapter.this.selectItem(position, NearChannelAdapter.this.listView, holder.collectText, holder.moreButton, entry);
          KpiStatistics.getInstance(NearChannelAdapter.this.context).reportKpi(7, 0L, 0L, 0, 0);
        }
      }
    });
    // The more button gets the same handler as the more layout, so either one opens or closes the
    // menu and reports KPI code 7.
    holder.moreButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (NearChannelAdapter.this.listView != null)
        {
          NearChannelAdapter.this.selectItem(position, NearChannelAdapter.this.listView, holder.collectText, holder.moreButton, entry);
          KpiStatistics.getInstance(NearChannelAdapter.this.context).reportKpi(7, 0L, 0L, 0, 0);
        }
      }
    });
    // The row for the current radio shows the play icon while it plays, and the pause icon when a
    // current radio exists but is paused; all other rows hide the mark. An OutOfMemoryError while
    // loading these images is swallowed, leaving the mark as it was.
    if ((AppStatistics.isPlaying()) && (AppStatistics.getCurrentRadioId() == entry.getRadioId()))
    {
      try
      {
        holder.playMark.setImageResource(FmDrawableRes.radio_ic_playing_bar_play);
        holder.playMark.setBackgroundResource(FmDrawableRes.radio_fm_channel_mark_bg);
        holder.playMark.setVisibility(View.VISIBLE);
      }
      catch (OutOfMemoryError error)
      {
      }
    }
    else if ((AppStatistics.hasCurrentRadio()) && (!AppStatistics.isPlaying()) && (AppStatistics.getCurrentRadioId() == entry.getRadioId()))
    {
      try
      {
        holder.playMark.setImageResource(FmDrawableRes.radio_ic_playing_bar_pause);
        holder.playMark.setBackgroundResource(FmDrawableRes.radio_fm_channel_mark_bg);
        holder.playMark.setVisibility(View.VISIBLE);
      }
      catch (OutOfMemoryError error)
      {
      }
    }
    else
    {
      holder.playMark.setVisibility(View.GONE);
    }
    // The play mark view is tagged with the row's radio id as a Long.
    holder.playMark.setTag(Long.valueOf(entry.getRadioId()));
    holder.channelName.setText(entry.getName());
    // The frequency shows as "FM " plus the value, for example "FM 101.7", and is hidden when it
    // is empty or null.
    if (!TextUtils.isEmpty(entry.getHz()))
    {
      holder.channelHz.setText("FM " + entry.getHz());
      holder.channelHz.setVisibility(View.VISIBLE);
    }
    else
    {
      holder.channelHz.setVisibility(View.GONE);
    }
    // When the frequency is visible, the program name starts with a "  |  " separator, followed by
    // the program name or a fixed fallback label when that name is empty.
    if (holder.channelHz.getVisibility() == View.VISIBLE)
      holder.programName.setText("  |  ");
    else
      holder.programName.setText("");
    if (TextUtils.isEmpty(entry.getProgramName()))
      holder.programName.append("直播节目");
    else
      holder.programName.append(String.valueOf(entry.getProgramName()));
    // Counts above 99999 are capped: 123456 shows as "99999+", while 99999 shows as is.
    if (entry.getListenerCount() > 99999)
      holder.peopleText.setText("99999+");
    else
      holder.peopleText.setText(String.valueOf(entry.getListenerCount()));
    // defaultLogo is passed here and may be null after a failed decode or after recycle.
    this.imageLoader.a(entry.getChannelImageUrl(), holder.channelImage, 0.0F, 0.0F, -1118482, 0, this.defaultLogo);
    holder.collectLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Without network, only the network tip is shown and nothing else changes.
        if (!NetworkUtils.isNetworkAvailable())
        {
          NetworkUtils.showNetworkTip(1010);
          return;
        }
        // The label, icon, collected flag and toast update at once, but CollectManager's state
        // changes 300 ms later in a posted runnable, so a second tap within that delay still sees
        // the old state.
        if (CollectManager.getInstance().isCollect(entry.getRadioId()))
        {
          NearChannelAdapter.this.collapseItem(position, NearChannelAdapter.this.listView, holder.moreButton, null);
          holder.collectText.setText(NearChannelAdapter.this.context.getString(FmStringRes.fm_favourite));
          holder.collectText.setCompoundDrawablesWithIntrinsicBounds(NearChannelAdapter.this.context.getResources().getDrawable(FmDrawableRes.fm_list_item_uncollect_icon), null, null, null);
          NearChannelAdapter.this.collected = false;
          Toast.makeText(NearChannelAdapter.this.context.getApplicationContext(), FmStringRes.fm_collect_cancel_tip, Toast.LENGTH_SHORT).show();
          v.postDelayed(new Runnable()
          {
            {
              if (DebugFlags.enabled)
              {
                System.out.println(Hack.class);
              }
            }

            @Override
            public void run()
            {
              CollectManager.getInstance().setCollect(entry, false, NearChannelAdapter.this.fromPage);
            }
          }
          , 300L);
          // Removing a favourite reports KPI code 5 with a last argument of 2; adding one, below,
          // uses 1.
          KpiStatistics.getInstance(NearChannelAdapter.this.context).reportKpi(5, 0L, 0L, 0, 2);
          ServiceHelper.sendStatistics(new StatEvent(NearChannelAdapter.this.context, StatisticsKey.FM_UNCOLLECT));
          return;
        }
        // Not yet a favourite, so this mirrors the removal path and sets the favourite after the
        // same 300 ms delay.
        NearChannelAdapter.this.collapseItem(position, NearChannelAdapter.this.listView, holder.moreButton, null);
        holder.collectText.setText(NearChannelAdapter.this.context.getString(FmStringRes.fm_favourite_cancel));
        holder.collectText.setCompoundDrawablesWithIntrinsicBounds(NearChannelAdapter.this.context.getResources().getDrawable(FmDrawableRes.fm_list_item_collect_icon), null, null, null);
        NearChannelAdapter.this.collected = true;
        Toast.makeText(NearChannelAdapter.this.context.getApplicationContext(), FmStringRes.fm_collect_success_tip, Toast.LENGTH_SHORT).show();
        v.postDelayed(new Runnable()
        {
          {
            if (DebugFlags.enabled)
            {
              System.out.println(Hack.class);
            }
          }

          @Override
          public void run()
          {
            CollectManager.getInstance().setCollect(entry, true, NearChannelAdapter.this.fromPage);
          }
        }
        , 300L);
        KpiStatistics.getInstance(NearChannelAdapter.this.context).reportKpi(5, 0L, 0L, 0, 1);
        // The statistics key depends on searchMode.
        if (NearChannelAdapter.this.searchMode)
          ServiceHelper.sendStatistics(new StatEvent(NearChannelAdapter.this.context, StatisticsKey.FM_SEARCH_COLLECT));
        else
          ServiceHelper.sendStatistics(new StatEvent(NearChannelAdapter.this.context, StatisticsKey.FM_COLLECT));
      }
    });
    holder.showProgramLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The menu collapses before the online check, so it closes even when offline.
        NearChannelAdapter.this.collapseItem(position, NearChannelAdapter.this.listView, holder.moreButton, null);
        if (!EnvironmentManager.isOnline())
        {
          ViewUtils.showOfflineTip(NearChannelAdapter.this.context);
          return;
        }
        final Bundle args = new Bundle();
        args.putString("radioName", entry.getName());
        args.putLong("radioKey", entry.getRadioId());
        // ProgramFragment starts 350 ms after the click, with the radio name and id under
        // "radioName" and "radioKey".
        v.postDelayed(new Runnable()
        {
          {
            if (DebugFlags.enabled)
            {
              System.out.println(Hack.class);
            }
          }

          @Override
          public void run()
          {
            NearChannelAdapter.this.fragment.startFragment(ProgramFragment.class, args);
          }
        }
        , 350L);
        if (NearChannelAdapter.this.searchMode)
        {
          ServiceHelper.sendStatistics(new StatEvent(NearChannelAdapter.this.context, StatisticsKey.FM_SEARCH_SHOW_PROGRAM));
          return;
        }
        ServiceHelper.sendStatistics(new StatEvent(NearChannelAdapter.this.context, StatisticsKey.FM_SHOW_PROGRAM));
      }
    });
    holder.shareLayout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The share row is disabled for 400 ms; while it is disabled, further taps on it are
        // ignored.
        NearChannelAdapter.this.disableTemporarily(v);
        // Sharing is passed in as the collapse animation's listener, so it waits for
        // onAnimationEnd and runs only if still online at that point.
        NearChannelAdapter.this.collapseItem(position, NearChannelAdapter.this.listView, holder.moreButton, new Animation.AnimationListener()
        {
          {
            if (DebugFlags.enabled)
            {
              System.out.println(Hack.class);
            }
          }

          @Override
          public void onAnimationStart(Animation animation)
          {
          }

          @Override
          public void onAnimationEnd(Animation animation)
          {
            if (!EnvironmentManager.isOnline())
            {
              ViewUtils.showOfflineTip(NearChannelAdapter.this.context);
              return;
            }
            NearChannelAdapter.this.share(entry);
          }

          @Override
          public void onAnimationRepeat(Animation animation)
          {
          }
        });
        if (NearChannelAdapter.this.searchMode)
        {
          ServiceHelper.sendStatistics(new StatEvent(NearChannelAdapter.this.context, StatisticsKey.FM_SEARCH_SHARE));
          return;
        }
        ServiceHelper.sendStatistics(new StatEvent(NearChannelAdapter.this.context, StatisticsKey.FM_SHARE));
      }
    });
    try
    {
      // For the selected row, the favourite label and icon follow collected. When
      // QuickMenuAnimator does not report the position as expanded, the child menu is shown and
      // the more button is turned 180 degrees.
      if (this.selectedPosition == position)
      {
        if (this.collected)
        {
          holder.collectText.setText(this.context.getString(FmStringRes.fm_favourite_cancel));
          Drawable icon = this.context.getResources().getDrawable(FmDrawableRes.fm_list_item_collect_icon);
          holder.collectText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        else
        {
          holder.collectText.setText(this.context.getString(FmStringRes.fm_favourite));
          Drawable icon = this.context.getResources().getDrawable(FmDrawableRes.fm_list_item_uncollect_icon);
          holder.collectText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        if (!QuickMenuAnimator.isPositionExpanded(position))
        {
          holder.childView.setVisibility(View.VISIBLE);
          ImageUtils.rotate(holder.moreButton, 180.0F);
        }
      }
      else if (!QuickMenuAnimator.isPositionExpanded(position))
      {
        // Other rows hide the child menu and reset the button rotation, again only when the
        // animator does not report the position as expanded; otherwise the child view is left
        // untouched.
        holder.childView.setVisibility(View.GONE);
        ImageUtils.rotate(holder.moreButton, 0.0F);
      }
    }
    catch (OutOfMemoryError error)
    {
    }
    return convertView;
  }

  /**
   * Trace with selectedPosition 2: tapping row 5 sets previous to 2 and selectedPosition to 5,
   * then animates row 5 open and row 2 closed. Tapping row 5 again sets selectedPosition to -1,
   * previous to 5 and position to -1, so only row 5 closes. With no selection, previous stays -1.
   */
  private void selectItem(int position, ListView list, TextView collectText, ImageView moreButton, RadioEntry entry)
  {
    int previous = -1;
    if ((position >= 0) && (position <= getCount()))
    {
      if (position != this.selectedPosition)
      {
        if (this.selectedPosition >= 0)
          previous = this.selectedPosition;
        this.selectedPosition = position;
        ServiceHelper.sendStatistics(new StatEvent(this.context, StatisticsKey.FM_OPEN_MENU));
      }
      else
      {
        this.selectedPosition = -1;
        previous = position;
        position = -1;
      }
      // Reads CollectManager directly, so the label and collected reflect the stored favourite
      // state whenever the menu opens or closes.
      if ((entry != null) && (collectText != null))
      {
        if (CollectManager.getInstance().isCollect(entry.getRadioId()))
        {
          collectText.setText(this.context.getString(FmStringRes.fm_favourite_cancel));
          Drawable icon = this.context.getResources().getDrawable(FmDrawableRes.fm_list_item_collect_icon);
          collectText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
          this.collected = true;
        }
        else
        {
          collectText.setText(this.context.getString(FmStringRes.fm_favourite));
          Drawable icon = this.context.getResources().getDrawable(FmDrawableRes.fm_list_item_uncollect_icon);
          collectText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
          this.collected = false;
        }
      }
      // toggleSelected flips only the tapped button; notifyDataSetChanged then rebinds every
      // visible row from selectedPosition.
      QuickMenuAnimator.startMenuAnimation(position, previous, list);
      toggleSelected(moreButton);
      notifyDataSetChanged();
    }
  }

  /**
   * A negative position skips the animation and leaves selectedPosition unchanged, but the list is
   * still refreshed. The listener, when given, goes to the closing animation.
   */
  private void collapseItem(int position, ListView list, ImageView moreButton, Animation.AnimationListener listener)
  {
    if (position >= 0)
    {
      QuickMenuAnimator.startMenuAnimation(-1, position, list, listener);
      this.selectedPosition = -1;
      toggleSelected(moreButton);
    }
    notifyDataSetChanged();
  }

  /**
   * Clears the open menu state without starting an animation.
   */
  public void resetSelection()
  {
    this.selectedPosition = -1;
    notifyDataSetChanged();
  }

  /**
   * Stores favourite as collected; the list refreshes only when page differs from fromPage.
   */
  public void setFavourite(boolean favourite, int page)
  {
    this.collected = favourite;
    if (page != this.fromPage)
      notifyDataSetChanged();
  }

  private void toggleSelected(ImageView view)
  {
    if (view.isSelected())
      view.setSelected(false);
    else
      view.setSelected(true);
  }

  public void setSearchMode(boolean searchMode)
  {
    this.searchMode = searchMode;
  }

  /**
   * A runnable posted 400 ms later re-enables the view; a null view is ignored.
   */
  private void disableTemporarily(final View view)
  {
    if (view != null)
    {
      view.setEnabled(false);
      view.postDelayed(new Runnable()
      {
        {
          if (DebugFlags.enabled)
          {
            System.out.println(Hack.class);
          }
        }

        @Override
        public void run()
        {
          view.setEnabled(true);
        }
      }
      , 400L);
    }
  }

  /**
   * Holds the views found once at inflate time; it is stored as the row view's tag and read back
   * for recycled rows.
   */
  static class ViewHolder
  {
    ImageView channelImage;
    ImageView playMark;
    TextView channelName;
    TextView channelHz;
    TextView programName;
    ImageView moreButton;
    View moreLayout;
    View childView;
    View childContentLayout;
    TextView collectText;
    TextView showProgramText;
    TextView shareText;
    TextView peopleText;
    SkinBasicTransIconBtn peopleIcon;
    RelativeLayout collectLayout;
    RelativeLayout showProgramLayout;
    RelativeLayout shareLayout;
    View channelDivider;

    ViewHolder()
    {
      if (DebugFlags.enabled)
      {
        System.out.println(Hack.class);
      }
    }
  }
}
