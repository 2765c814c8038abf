/*
 * Shows one radio channel's program schedule and keeps the entry airing now highlighted. The
 * channel key and name come from the fragment arguments. A load request goes to LoadHandler on the
 * work looper, which checks network and login, fetches the channel info and parses it, then posts
 * a result code to UpdateHandler. UpdateHandler switches between the list, empty, refresh and
 * loading views. The parser stores the programs and their start minutes in fields that
 * currentProgramIndex reads, and while the fragment is resumed a time-tick receiver asks
 * UpdateHandler to re-highlight the current program each minute.
 */
package com.zaltatro.fm.program;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.environment.EnvironmentManager;
import com.zaltatro.common.module.deletate.ModuleDelegateFragment;
import com.zaltatro.common.module.deletate.title.OnTitleClickListener;
import com.zaltatro.common.module.fm.model.ProgramEntry;
import com.zaltatro.common.skinpro.entity.SkinColorType;
import com.zaltatro.common.skinpro.manager.SkinResourceManager;
import com.zaltatro.common.utils.LayoutUtil;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.utils.StringUtil;
import com.zaltatro.common.toast.ToastUtil;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.fm.data.ChannelInfoLoader;
import com.zaltatro.res.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramFragment extends ModuleDelegateFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Argument keys read in onCreate: the channel key is read as a long and the name as a string.
	 */
	private static final String RADIO_KEY = "radioKey";
	private static final String RADIO_NAME = "radioName";
	/**
	 * Codes 0 and 2 are checked by UpdateHandler against pendingState. The msg_what codes below
	 * are 0x10001 to 0x10005, so the two sets never collide in the same switch.
	 */
	private static final int update_what_ready = 0x00;
	private static final int update_what_now = 0x02;
	private static final int msg_what_load = 1 * 0x10000 + 1;
	private static final int msg_what_success = 1 * 0x10000 + 2;
	private static final int msg_what_empty = 1 * 0x10000 + 3;
	private static final int msg_what_error = 1 * 0x10000 + 4;
	private static final int msg_what_refresh = 1 * 0x10000 + 5;
	private View container;
	private ListView programList;
	private LinearLayout emptyLayout;
	private LinearLayout refreshLayout;
	private Button refreshButton;
	private LinearLayout loadingLayout;
	/**
	 * Set from the visibility hint in onCreate and read once in onActivityCreated to decide
	 * whether to start a load right away.
	 */
	private boolean needsLoad;
	/**
	 * Both handlers are created in onActivityCreated and stay null before then, which is why every
	 * load request checks loadHandler for null.
	 */
	private UpdateHandler uiHandler;
	private LoadHandler loadHandler;
	private FragmentActivity activity;
	private ProgramAdapter adapter;
	/**
	 * Written by parseProgramList on the work looper and read by UpdateHandler when it handles the
	 * success message. It stays index-aligned with programMinutes.
	 */
	private ArrayList<ProgramEntry> programs;
	private String radioName;
	/**
	 * Zero means no channel: LoadHandler then shows the empty view without fetching.
	 */
	private long channelKey;
	private final KeyEvent backKeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
	public ProgramFragment() {
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
	}

	private View backgroundView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			radioName = getArguments().getString(RADIO_NAME);
			channelKey = getArguments().getLong(RADIO_KEY);
		}
		// A page shown by startFragment gets no setUserVisibleHint call: load it when visible.
		needsLoad = getUserVisibleHint();
	}

	

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fm_fragment_program, container,
				false);
		backgroundView = view;
		this.container = view.findViewById(R.id.fm_program_container);
		programList = (ListView) view.findViewById(R.id.fm_program_list_view);
		programList.setOnItemClickListener(this);
		emptyLayout = (LinearLayout) view
				.findViewById(R.id.fm_program_list_empty);
		refreshLayout = (LinearLayout) view
				.findViewById(R.id.fm_program_refresh_layout);
		refreshButton = (Button) view.findViewById(R.id.btn_refresh);
		refreshButton.setOnClickListener(this);
		loadingLayout = (LinearLayout) view
				.findViewById(R.id.fm_program_loading_layout);
		return view;
	}

	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// UpdateHandler uses the no-argument Handler constructor, so it binds to the looper of the
		// thread running this lifecycle callback. LoadHandler gets the work looper instead, so the
		// fetch and the parsing run off this thread.
		uiHandler = new UpdateHandler(this);
		loadHandler = new LoadHandler(getWorkLooper(), this);
		activity = getActivity();
		adapter = new ProgramAdapter(this);
		programList.setAdapter(adapter);
		// The loading view is shown before any request is queued, so the first state the user sees
		// is never the empty or refresh view.
		showLoading();
		if (needsLoad && loadHandler != null) {
			loadHandler.sendEmptyMessage(msg_what_load);
		}
		initTitle();
		applyBottomPadding();
	}

	private void initTitle() {
		enableTitleDelegate();
		getTitleDelegate().setMenuVisible(false);
        initDelegates();
        if (!TextUtils.isEmpty(radioName)) {
			getTitleDelegate().setTitle(radioName);
		}else {
			getTitleDelegate().setTitle("节目单");
		}
        // tapping the title scrolls the list back to the top
        getTitleDelegate().setOnTitleClickListener(new OnTitleClickListener() {
            {
                if (DebugFlags.enabled) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public void onTitleClick(View view) {
            	if (programList != null && programList.getCount()>0) {
            		 programList.setSelection(0);
				}
            }
        });

	}
	
	private TimeTickReceiver receiver;
	/**
	 * Compared with arg1 of update_what_ready and update_what_now messages. After handling, a
	 * value of 1, or of 2 or more, is cleared back to 0.
	 */
	private int pendingState = 0;

	protected void resetPendingState() {
		pendingState = 0;
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This only runs after onActivityCreated has built loadHandler; a hint that arrives
		// earlier is covered by needsLoad. Each visible hint queues another load, so returning to
		// the page reloads the schedule.
		if (isVisibleToUser && loadHandler != null) {
			loadHandler.sendEmptyMessage(msg_what_load);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// One receiver is reused across resume and pause cycles. It is registered here and removed
		// in onPause, so ticks arrive only while the fragment is resumed.
		if (receiver == null) {
			receiver = new TimeTickReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		BroadcastHelper.registerReceiver(receiver, filter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (receiver != null) {
			BroadcastHelper.unregisterReceiver(receiver);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_refresh) {
			// These are the same checks as isReadyToLoad, made here on the click thread so that
			// the loading view is shown only when a load can start.
			if (!NetworkUtils.isNetworkAvailable(getContext())) {
				ToastUtil.show(getContext(), R.string.no_network);
			} else if (!EnvironmentManager.isLogin()) {
				ViewUtils.showLoginTip(getContext());
			} else {
				showLoading();
				if (loadHandler != null) {
					// Dropping any queued load first means repeated taps leave at most one load
					// waiting on the work looper.
					loadHandler.removeMessages(msg_what_load);
					loadHandler.sendEmptyMessage(msg_what_load);
				}
			}
		}

		if (id == R.id.fm_common_title_back_image) {
			finish(true);
		}
		
		if (id == R.id.fm_common_title_menu) {
			showMenu(true);
		}
		

	}
	
	/**
	 * Called from LoadHandler on the work looper. Returns true only when a network is available
	 * and the user is logged in. Otherwise it gives feedback, and the caller shows the refresh
	 * view. The toast is posted to the UI thread through runOnUITread.
	 */
	private boolean isReadyToLoad() {
		if (!NetworkUtils.isNetworkAvailable(getContext())) {
			runOnUITread(new Runnable() {
				{
					if (DebugFlags.enabled) {
						System.out.println(Hack.class);
					}
				}

				@Override
				public void run() {
					ToastUtil.show(getContext(), R.string.no_network);
				}
			});
		} else if (!EnvironmentManager.isLogin()) {
			ViewUtils.showLoginTip(getContext());
		} else {
			return true;
		}
		return false;
	}
	
	

	/**
	 * Runs on the work looper. A reply whose channel_key differs from channelKey is ignored with
	 * no message sent, so a reply for another channel cannot replace this list. state_code 1
	 * carries a list. An empty list or any other state_code means no schedule. Missing keys or
	 * bad JSON show the empty view.
	 */
	private void parseProgramList(String data) {
		JSONObject channelInfoJson = null;
		try {
			if (!StringUtil.isEmpty(data) && data != null) {
				channelInfoJson = new JSONObject(data);
				// channel_key is read as an int and widened to long for the comparison with
				// channelKey. getInt and getJSONArray throw JSONException when a key is missing,
				// which lands in the catch at the end.
				int ck = channelInfoJson.getInt("channel_key");
				int state_code = channelInfoJson.getInt("state_code");
				JSONArray jsonArray = channelInfoJson
						.getJSONArray("program_list");
				if (ck == channelKey && state_code == 1) {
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
								// Example: "08:30" splits at index 2 into hour 8 and minute 30,
								// giving 510. A time with no colon is dropped silently, and a
								// non-numeric part throws NumberFormatException and is dropped
								// too. An entry and its minute are added together, so the two
								// lists stay aligned.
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
						// If every entry was dropped, starts is empty and the success message is
						// still sent with an empty programs list.
						programMinutes = starts;
						waitForFragmentFirstStart();
						uiHandler.sendEmptyMessage(msg_what_success);
					} else {
						uiHandler.sendEmptyMessage(msg_what_empty);
					}
				} else if (ck == channelKey) {
					uiHandler.sendEmptyMessage(msg_what_empty);
				}

			} else {
				uiHandler.sendEmptyMessage(msg_what_empty);
			}
		} catch (JSONException e) {
			uiHandler.sendEmptyMessage(msg_what_empty);
		}

	}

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

	/**
	 * Minutes since local midnight, from 0 to 1439; for example 14:05 gives 845.
	 */
	private int currentMinute() {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		return hour * 60 + minute;
	}

	// index of the program airing now, or -1 before the first one starts
	private int currentProgramIndex() {
		// The search relies on the starts being in ascending order. With starts [360, 480, 720]:
		// at 500 the first later start is index 2, so n is 1 and the result is 1. At 300 the
		// result stays -1. At 800 no start is later, n stays -1, and the last-index branch returns
		// 2.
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
					// This branch is needed because the loop leaves n at -1 when no start is later
					// than now.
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

	private static class LoadHandler extends Handler {
		/**
		 * Held weakly so that a queued message does not keep a destroyed fragment reachable.
		 * handleMessage drops messages once the fragment is gone or no longer alive.
		 */
		private final WeakReference<ProgramFragment> fragmentRef;

		public LoadHandler(Looper looper, ProgramFragment fragment) {
			super(looper);
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
			fragmentRef = new WeakReference<ProgramFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ProgramFragment fragment = fragmentRef.get();
			if (fragment == null || !fragment.isAlive()) {
				return;
			}
			switch (msg.what) {
			case msg_what_load:
				if (fragment.isReadyToLoad()) {
					ChannelInfoLoader loader = new ChannelInfoLoader();
					String data;
					try {
						// A zero key and a null reply both mean no schedule and show the empty
						// view. Any exception from the fetch, or any non-JSON exception from the
						// parse, shows the refresh view.
						if (fragment.channelKey != 0) {
							data = loader
									.fetchChannelInfo(fragment.channelKey);
							if (data != null) {
								fragment.parseProgramList(data);
							} else {
								fragment.uiHandler.sendEmptyMessage(msg_what_empty);
							}
						} else {
							fragment.uiHandler.sendEmptyMessage(msg_what_empty);
						}
					} catch (Exception e) {
						fragment.uiHandler.sendEmptyMessage(msg_what_error);
					}
				} else {
					// When not ready (no network or not logged in), the refresh view is shown so
					// the user can retry with its button.
					fragment.uiHandler.sendEmptyMessage(msg_what_error);
				}
				break;
			default:
				break;
			}

		}

	}

	private static class UpdateHandler extends Handler {
		private final WeakReference<ProgramFragment> fragmentRef;

		public UpdateHandler(ProgramFragment fragment) {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
			fragmentRef = new WeakReference<ProgramFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ProgramFragment fragment = fragmentRef.get();
			if (fragment == null || !fragment.isAlive()) {
				return;
			}
			// pendingState is compared with arg1 so that only a ready message carrying the current
			// state acts on it. State 2 or more scrolls the list back to the top and clears the
			// state; state 1 only clears it.
			int state = fragment.pendingState;
			int expectedState = msg.arg1;
			
			switch (msg.what) {
			case update_what_ready:
				if (expectedState == state) {
					if (state >= 2) {
						if (fragment.programList!=null &&fragment.programList.getCount()>0) {
							fragment.programList.setSelection(0);											
						}
						fragment.resetPendingState();
					}
					if (state == 1) {
						fragment.resetPendingState();
					}
				}
				break;
			// A now message ignores arg1 and clears only state 1.
			case update_what_now:
				if (state == 1) {
					fragment.resetPendingState();
				}
				break;
			case msg_what_success:
				// programs and programMinutes were set on the work looper before this message was
				// sent, so the adapter gets the finished list.
				fragment.adapter.setEntries(fragment.programs);
				fragment.adapter.setSelectedPosition(fragment
						.currentProgramIndex());
				fragment.adapter.notifyDataSetChanged();
				if (fragment.currentProgramIndex() >= 0) {
					fragment.programList.setSelection(fragment
							.currentProgramIndex());
				}
				fragment.showList();
				break;
			case msg_what_empty:
				fragment.showEmpty();
				break;
			case msg_what_error:
				fragment.showError();
				break;
			// Sent by the time-tick receiver each minute. It re-highlights the airing program
			// without refetching or scrolling.
			case msg_what_refresh:
				fragment.adapter.setSelectedPosition(fragment
						.currentProgramIndex());
				fragment.adapter.notifyDataSetChanged();
				break;
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	  /**
	   * Repaints the root view with the skin's background color and recomputes the bottom padding
	   * from LayoutUtil.
	   */
	  @Override
	    protected void onSkinAllChanged() {
	        super.onSkinAllChanged();
	        if (backgroundView != null) {
	        	backgroundView.setBackgroundColor(SkinResourceManager.getInstance().getColor(SkinColorType.BACKGROUND));
	        }
	        if (container != null) {
	        	applyBottomPadding();
	        }
	}

	  private void applyBottomPadding() {
			// Needs container, which onCreateView sets. onActivityCreated calls this only after
			// the view exists.
			container.setPadding(0, 0, 0, LayoutUtil.getBottomPadding());
		}
	
	private class TimeTickReceiver extends BroadcastReceiver {

		private TimeTickReceiver() {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only ACTION_TIME_TICK, which the system sends once a minute. No
			// refresh is sent until a schedule has been parsed.
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				if (programMinutes != null && programMinutes.length > 0) {
					uiHandler.sendEmptyMessage(msg_what_refresh);
				}
			}
		}

	}
	
	
}
