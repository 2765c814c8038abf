/*
 * Shows a radio's program schedule as a bottom sheet and highlights the program airing now.
 * Construction binds the views and at once starts a background thread that checks the network,
 * fetches the channel info and parses it into programs and start minutes. Results reach the UI
 * through handler, which switches between the list, empty, refresh and loading views. show
 * registers a minute-tick receiver that re-highlights the current program. dismiss unregisters
 * that receiver and sends a broadcast.
 */
package com.zaltatro.fm.program;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.module.fm.model.ProgramEntry;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.utils.StringUtil;
import com.zaltatro.fm.data.ChannelInfoLoader;
import com.zaltatro.res.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramPopupDialog extends Dialog implements View.OnClickListener {

	private ListView programList;
	private LinearLayout emptyLayout;
	private LinearLayout refreshLayout;
	private LinearLayout loadingLayout;
	private View background;
	private ArrayList<ProgramEntry> programs;
	private RadioEntry radio;
	private PlayProgramAdapter adapter;
	private Activity activity;

	public ProgramPopupDialog(Activity activity, RadioEntry radio) {
		super(activity, R.style.fm_PopMenu);
		this.activity = activity;
		this.radio = radio;
		// activity and radioKey must be set before inflateContent, because bindViews starts the
		// fetch thread, which reads both. handler is built by a field initializer, so it already
		// exists when that thread posts.
		radioKey = this.radio.getRadioId();
		inflateContent(activity);
        WindowManager.LayoutParams layoutparams = getWindow().getAttributes();
        // Window params: full width. Dimming is turned off, and a touch outside
        // cancels the sheet.
        layoutparams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutparams.windowAnimations = R.style.PlayerQueueListAnimation;
        layoutparams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutparams);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCanceledOnTouchOutside(true);
	}
	
	private void inflateContent(Context context) {
		 contentView = LayoutInflater.from(context).inflate(R.layout.fm_play_page_program, null);
		 bindViews(contentView);
		 // Full width, and height wraps the content.
		 android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        addContentView(contentView, layoutparams);
	}
	
	private void bindViews(View view) {
		container = view.findViewById(R.id.fm_program_container);
		container.setOnClickListener(this);
		programList = (ListView) view.findViewById(R.id.fm_program_list_view);
		emptyLayout = (LinearLayout) view.findViewById(R.id.fm_program_list_empty);
		refreshLayout = (LinearLayout) view.findViewById(R.id.fm_program_refresh_layout);
		refreshLayout.setOnClickListener(this);
		loadingLayout = (LinearLayout) view.findViewById(R.id.fm_program_loading_layout);
		titleView = (TextView) view.findViewById(R.id.fm_play_page_program_title);
		background = view.findViewById(R.id.fm_program_bg);
		titleView.setText("节目单");
		// The adapter needs activity, which the constructor sets before it calls inflateContent.
		adapter = new PlayProgramAdapter(activity);
		programList.setAdapter(adapter);
		showLoading();
		// Loading starts here, during construction, so the schedule may already be showing by the
		// time show is called.
		fetchPrograms();
		backgroundImage = (ImageView) view.findViewById(R.id.fm_program_queue_list_bg);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the refresh view, which is shown after an error, reloads the schedule. A tap on the
		// container dismisses the sheet.
		if (id == R.id.fm_program_refresh_layout) {
			showLoading();
			fetchPrograms();
		} else if (id == R.id.fm_program_container) {
			dismiss();
		}
	}
	
	/**
	 * Each call starts a new one-shot thread. No network or an exception shows the refresh view. A
	 * zero radioKey or a null reply shows the empty view. Otherwise parseProgramList posts the
	 * result.
	 */
	private void fetchPrograms() {
		new Thread(){
			{
				if (DebugFlags.enabled) {
					System.out.println(Hack.class);
				}
			}

			@Override
			public void run() {
				if (!NetworkUtils.isNetworkAvailable(activity)) {
					handler.sendEmptyMessage(errorMsg);
					return;
				}
				ChannelInfoLoader loader=new ChannelInfoLoader();
				String data;
				try {
					if (radioKey!=0) {
						data=loader.fetchChannelInfo(radioKey);
						if (data!=null) {
							parseProgramList(data);
						}else {
							handler.sendEmptyMessage(emptyMsg);
						}
					}else {
						handler.sendEmptyMessage(emptyMsg);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(errorMsg);
				}
			}
		}.start();
	}

	/**
	 * Same rules as the fragment parser, except that a mismatched channel_key shows the empty view
	 * too: the sheet loads only over its loading view, so it has no list to keep. Only a matching
	 * channel_key with state_code 1 fills the list, and programMinutes[i] stays aligned with
	 * programs.get(i).
	 */
	private void parseProgramList(String data) {
		JSONObject channelInfoJson = null;
		try {
			if (!StringUtil.isEmpty(data) && data != null) {
				channelInfoJson = new JSONObject(data);
				int ck = channelInfoJson.getInt("channel_key");
				int state_code = channelInfoJson.getInt("state_code");
				JSONArray jsonArray = channelInfoJson
						.getJSONArray("program_list");
				// channel_key is read as an int and widened to long for the comparison with
				// radioKey.
				if (ck == radioKey && state_code == 1) {
					int count = jsonArray.length();
					if (count > 0) {
						programs = new ArrayList<ProgramEntry>();
						ArrayList<Integer> minutes = new ArrayList<Integer>();
						JSONObject programJson;
						ProgramEntry entry;
						String timestr;
						for (int i = 0; i < count; i++) {
							programJson = (JSONObject) jsonArray.get(i);
							entry = new ProgramEntry();
							entry.setChannelKey(ck);
							timestr = programJson.getString("program_time");
							entry.setProgramTime(timestr);
							entry.setProgramName(programJson.getString("program_name"));
							// keep only entries whose "HH:mm" start time parses
							try {
								// Example: "21:00" gives 21*60 + 0 = 1260. Entries without a
								// colon, or with non-numeric parts, are dropped together with
								// their minute.
								int dot_position = timestr.indexOf(":");
								if (dot_position != -1) {
									int hourint = Integer.valueOf(timestr
											.substring(0, dot_position));
									int minuteint = Integer.valueOf(timestr
											.substring(dot_position + 1));
									minutes.add(hourint * 60 + minuteint);
									programs.add(entry);
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}

						}
						// Filled before it is published, so a minute tick never reads a half-filled array.
						int[] starts = new int[minutes.size()];
						for (int i = 0, l = starts.length; i < l; i++) {
							starts[i] = minutes.get(i);
						}
						programMinutes = starts;
						handler.sendEmptyMessage(successMsg);
					} else {
						handler.sendEmptyMessage(emptyMsg);
					}
				} else {
					handler.sendEmptyMessage(emptyMsg);
				}

			} else {
				handler.sendEmptyMessage(emptyMsg);
			}
		} catch (JSONException e) {
			handler.sendEmptyMessage(emptyMsg);
		}

	}
	
	/**
	 * These final fields have constant initializers, so they are constant variables and can serve
	 * as case labels in handler's switch. refreshMsgAlt has the same value as refreshMsg, so the
	 * tick receiver's messages land in the refreshMsg case.
	 */
	private final int loadMsg = 1*0x10000+1;
	private final int successMsg = 1*0x10000+2;
	private final int emptyMsg = 1*0x10000+3;
	private final int errorMsg = 1*0x10000+4;
	private final int refreshMsg = 1*0x10000+5;
	private final int refreshMsgAlt = 1*0x10000+5;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		{
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case successMsg:
				adapter.setEntries(programs);
				adapter.setSelectedPosition(currentProgramIndex());
				adapter.notifyDataSetChanged();
				// programs and programMinutes were assigned on the fetch thread before successMsg
				// was sent.
				if (currentProgramIndex() >= 0) {
					programList.setSelection(currentProgramIndex());
				}
				showList();
				break;
			case emptyMsg:
				showEmpty();
				break;
			case errorMsg:
				showError();
				break;
			case refreshMsg:
				// Re-highlights the airing program each minute without refetching or scrolling.
				adapter.setSelectedPosition(currentProgramIndex());
				adapter.notifyDataSetChanged();
			default:
				break;
			}
		}
	};

	
	private void showList() {
		programList.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
	}
	
	private void showEmpty() {
		programList.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		refreshLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
	}
	
	private void showError() {
		programList.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
	}
	
	private void showLoading() {
		programList.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
	}
	
	private int[] programMinutes = null;
	private long radioKey;
	private ImageView backgroundImage;
	private View contentView;
	private View container;
	private TextView titleView;
	private TimeTickReceiver receiver;
	// index of the program airing now, or -1 before the first one starts
	private int currentProgramIndex() {
		// Same search as the fragment's. With starts [360, 480, 720], minute 500 gives 1, minute
		// 300 gives -1, and minute 800 gives 2.
		int time = currentMinute();
		int result = -1;
		if (programMinutes != null) {
			int count = programMinutes.length;
			if (count > 0) {
				int n = -1;
				for (int i = 0; i < count; i++) {
					if (programMinutes[i] > time) {
						n = i - 1;
						break;
					}
				}
				if (time >= programMinutes[0]) {
					if (time >= programMinutes[count - 1]) {
						result = count - 1;
					} else {
						result = n;
					}
				}
			}
		}
		return result;
	}
	
	@Override
	public void show() {
		// One receiver is reused: each call to show registers it, and dismiss removes it.
		if (receiver == null) {
			receiver = new TimeTickReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		BroadcastHelper.registerReceiver(receiver, filter);
		// Before the schedule loads, programMinutes is null, the index is -1 and no scroll
		// happens. The success handler scrolls once the schedule arrives.
		if (currentProgramIndex() >= 0 && programList!=null) {
			programList.setSelection(currentProgramIndex());
		}
		super.show();
	}
	
	private class TimeTickReceiver extends BroadcastReceiver {

		private TimeTickReceiver() {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				// No message is sent until a schedule has been parsed.
				if (programMinutes != null && programMinutes.length > 0) {
					handler.sendEmptyMessage(refreshMsgAlt);
				}
			}
		}

	}
	
	/**
	 * Minutes since local midnight, from 0 to 1439; for example 09:15 gives 555.
	 */
	private int currentMinute() {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		return hour * 60 + minute;
	}
	
	@Override
	public void dismiss() {
		// After the sheet closes, a broadcast with a fixed action is sent. The receiver is then
		// unregistered, and any exception from that call is swallowed so that dismiss still
		// completes.
		super.dismiss();
		BroadcastHelper.sendBroadcast(new Intent("com.zaltatro.fm.show.cntroll.pane"));
		if (receiver != null) {
			try {
				BroadcastHelper.unregisterReceiver(receiver);
			} catch (Exception e) {
			}
		}
	}


	/**
	 * A null bitmap leaves the current background image in place.
	 */
	public void setBlurBackground(Bitmap bitmap) {
		if (bitmap != null) {
			backgroundImage.setImageBitmap(bitmap);
		}
	}

	public void setTintColor(int color) {
		// A color of 0 is ignored, so the layout's own background stays.
		if (color != 0) {
			background.setBackgroundColor(color);
		}
	}
}
