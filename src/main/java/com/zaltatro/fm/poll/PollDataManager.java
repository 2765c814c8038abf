/*
 * Keeps the latest program list for the watched channels and pushes now-playing info for the
 * current channel to the playback state and to listeners. refreshData runs on a new thread from
 * requestUpdate or is called directly. On one call in four it fetches the program list through
 * RadioPollClient and builds a channel-key-to-PollData map. On every call it looks up the current
 * channel, may ask for its song, writes the result into RadioListManager and sends a broadcast.
 * The getters read the same map and playback state from any thread, and a refresh does nothing
 * until addChannelKey or resetChannelKey has given it a key.
 */
package com.zaltatro.fm.poll;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.common.module.fm.poll.PollGetDatas;
import com.zaltatro.common.utils.StringUtil;
import com.zaltatro.fm.app.FmSettings;
import com.zaltatro.fm.entry.PollData;
import com.zaltatro.fm.play.playback.RadioListManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 实时轮询
 */
public class PollDataManager extends PollGetDatas {
	/**
	 * Read from the refresh thread and from callers on other threads; a refresh fills a new map
	 * and then swaps it in, so readers see either the whole old map or the whole new one.
	 */
	private volatile Map<Long, PollData> dataMap = null;
	/**
	 * Channels sent in the program-list request; while empty, refreshData does nothing. A positive
	 * preset fixed channel replaces the whole list at each list fetch.
	 */
	private ArrayList<Long> channelKeys = null;
	private RadioPollClient pollClient = null;
	private RadioListManager playState = RadioListManager.getInstance();
	private Context context = null;
	/**
	 * Refresh counter: the list is fetched when it reads 0, and it wraps back to 0 at 4, so calls
	 * 1, 5 and 9 fetch while calls 2 to 4 reuse the map.
	 */
	private int cycleCount = 0;
	/**
	 * Cycles through 0 and 1, so notifySongInfoRefresh broadcasts on every other call.
	 */
	private int broadcastCount = 0;
	/**
	 * Keyed by the current channel id from the playback state, and only read or written inside the
	 * synchronized refreshData.
	 */
	private Map<Long, Boolean> loadedFlags = new HashMap<Long, Boolean>(); // 标志是否获取到soundhound,获取失败后不再请求
	
	/**
	 * Runs once, on the first getInstance call, and takes the application context at that point to
	 * build the network client.
	 */
	private PollDataManager() {
		context = KGCommonApplication.getContext();
		dataMap = new HashMap<Long, PollData>();
		channelKeys = new ArrayList<Long>();
		pollClient = new RadioPollClient(context);
	}
	
	public static PollDataManager getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	
	/**
	 * The JVM initializes this holder only on the first getInstance call, so the single instance
	 * is created lazily under the class-initialization lock.
	 */
	private static class InstanceHolder {
		private static final PollDataManager INSTANCE = new PollDataManager();
	}
	
	/**
	 * 取得某个频道的名称
	 */
	public String getChannelName(long channelKey) {
		// Null when no list fetch has included this channel yet, or the last fetch had no entry
		// for it.
		PollData data = dataMap.get(channelKey);
		if (data != null) {
			return data.getTitle();
		}
		return null;
	}
	
	/**
	 * 得到当前频道的名称
	 */
	public String getCurrentChannelName() {
		RadioEntry re = playState.getCurrentEntry();
		if (re != null) {
			return getChannelName(re.getRadioId());
		}
		return null;
	}
	
	/**
	 * 获得当前播放歌曲的标题, 歌手 ‐ 歌名
	 */
	public String getCurrentSongTitle() {
		RadioEntry re = playState.getCurrentEntry();
		if (re != null) {
			SongEntry song = re.getSong();
			// Example: singer "A" and song "B" give "A - B"; an empty singer gives just "B"; a
			// missing or empty song name gives null.
			if (song != null && !StringUtil.isEmpty(song.getSongName())) {
				StringBuffer title = new StringBuffer();
				if (!TextUtils.isEmpty(song.getSinger())) {
					title.append(song.getSinger()).append(" - ").append(song.getSongName());
				}
				else {
					title.append(song.getSongName());
				}
				return title.toString();
			}
		}
		return null;
	}
	
	/**
	 * 添加一个频道号码
	 */
	public void addChannelKey(long channelKey) {
		channelKeys.add(channelKey);
	}
	
	/**
	 * Drops all watched channels, so only this one is sent in the next program-list request.
	 */
	public void resetChannelKey(long channelKey) {
		channelKeys.clear();
		addChannelKey(channelKey);
	}
	
	
	/**
	 * 后台启动线程刷新数据
	 */
	public void requestUpdate() {
		// 重置计数，使下次刷新重新拉取节目列表
		cycleCount = 0;
		// Each call starts its own thread; because refreshData is synchronized, overlapping
		// refreshes run one after another.
		new Thread(new Runnable() {
			@Override
			public void run() {
				refreshData();
			}
		}).start();
	}
	
	/**
	 * 刷新数据
	 */
	public synchronized void refreshData() {
		try {
			if (channelKeys.size() > 0) {
				
				RadioEntry entry = null;
				// 每4次轮询拉取一次节目列表
				if (cycleCount++ == 0) {
					// 有预设频道时只请求该频道
					long presetChannelKey = FmSettings.getFixedChannelKey();
					// Only a positive preset key narrows the list; zero or below keeps the keys
					// already added.
					if (presetChannelKey > 0) {
						resetChannelKey(presetChannelKey);
					}
					RadioPollClient.ProgramListResponse response = pollClient.fetchPrograms(channelKeys);
					// Replaced only after the whole list is read; if getPrograms() is null the loop
					// throws and the old map stays until the next list fetch.
					Map<Long, PollData> map = new HashMap<Long, PollData>();
					for (RadioEntry re : response.getPrograms()) {
						PollData data = new PollData();
						data.setId(re.getRadioId());
						// Example: -3 is written back into the entry as 1; 0 also gives status 1
						// on the next line, so status is at least 1; 120 stays 120.
						if (re.getListenerCount() < 0) {
							re.setListenerCount(1);
						}
						data.setStatus(re.getListenerCount() == 0 ? 1 : re.getListenerCount());
						// An empty program name falls back to a fixed live-program title.
						data.setTitle(re.getProgramName().equals("") ? "直播节目" : re.getProgramName());
						data.setContent(re.getContent());
						data.setEndTime(re.getEndTime());
						map.put(re.getRadioId(), data);
					}
					dataMap = map;
				}
				else if (this.cycleCount >= 4) {
					// Reached on the fourth call after a fetch, when the counter has already been
					// incremented to 4, so the next call fetches again.
					this.cycleCount = 0;
				}
				
				// Runs on every call, whether or not a fetch happened, against whichever map is
				// current.
				if (dataMap.size() > 0) {
					// Only the channel now playing is updated, and only if it appeared in the last
					// list.
					PollData data = dataMap.get(playState.getCurrentId());
					if (data != null) {
						long channelKey = playState.getCurrentId();
						if (!loadedFlags.containsKey(channelKey)) {
							loadedFlags.put(channelKey, true); // 加入检索队列
						}
						
						
						// 仅对尚未放弃的频道请求歌曲信息
						entry = null;
						// Once the flag is false this block is skipped, so entry stays null and a
						// null song is passed on.
						if (loadedFlags.get(channelKey)) {
							// A null entry comes back when the reply has no items or its first
							// item has flag 0 or an unknown flag. A parse error gives a non-null
							// entry without a song, which leaves the flag true.
							entry = pollClient.fetchSoundHound(channelKey).getRadioEntry();
							if (entry == null) {
								loadedFlags.put(channelKey, false); // 停止检索
							}
						}
						
						SongEntry song = null;
						if (entry != null) {
							song = entry.getSong();
						}	
						// The program title fills two arguments, and the status argument carries
						// the adjusted listener count.
						playState.updateCurrentSongInfo(data.getId(), data.getEndTime(), data.getTitle(), 
							data.getStatus(), data.getTitle(), song);
						// Listeners read the updated current entry from the pollData extra.
						Intent intent = new Intent("android.kugou.fm.poll.newdatas");
						intent.putExtra("pollData", playState.getCurrentEntry());
						BroadcastHelper.sendBroadcast(intent);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a failed or empty fetch, still broadcasts the current entry,
			// so listeners get a refresh anyway.
			Intent intent = new Intent("android.kugou.fm.poll.newdatas");
			intent.putExtra("pollData", playState.getCurrentEntry());
			BroadcastHelper.sendBroadcast(intent);
			e.printStackTrace();
		}
	}
	
	/**
	 * 通知刷新歌曲信息，每两次调用只发送一次广播
	 */
	public void notifySongInfoRefresh() {
		if (context != null) {
			// Example: calls 1 and 3 send the broadcast, while calls 2 and 4 reset the counter to
			// 0 without sending.
			if (broadcastCount++ == 0) {
				BroadcastHelper.sendBroadcast(new Intent("android.kugou.fm.msg.refresh.song.info"));
			}
			else if (broadcastCount >= 2) {
				broadcastCount = 0;
			}
		}
	}
}
