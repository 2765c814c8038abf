/*
 * Builds the two GET requests used by polling and parses their JSON replies into RadioEntry
 * objects. fetchPrograms asks for the program list of a set of channels, and fetchSoundHound asks
 * for the song on one channel. Each creates a fresh response callback, passes it to sendRequest
 * with a request object, and returns the callback so the caller can read what onResponse stored.
 * Both replies carry a data field read as the text of a JSON array. Parse failures are swallowed:
 * the program list is left null or partly filled, and the song result becomes an entry marked not
 * loaded.
 */
package com.zaltatro.fm.poll;

import android.content.Context;
import android.text.TextUtils;

import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.fm.app.NetworkRequester;
import com.zaltatro.fm.app.NetworkRequester.ResponseCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据提供器,从网络获得最新的直播节目信息
 */
public class RadioPollClient extends NetworkRequester {

	
	public RadioPollClient(Context context) {
		super(context);
	}
	


	/**
	 * 实时更新节目Response
	 */
	public class ProgramListResponse extends ResponseCallback {

		/**
		 * Stays null unless the reply has a non-empty data array; it is filled in place, so an
		 * error partway through keeps the items read before it.
		 */
		private ArrayList<RadioEntry> programs = null;
		
        /**
         * 解析出 节目列表
         */
		@Override
		public void onResponse(byte[] data) {
			if(data != null) {
				// The bytes are decoded with the platform default charset.
				String content = new String(data);
				try {
					JSONObject jsons = new JSONObject(content);
					if (!jsons.isNull("data")) {
						String jsondata = jsons.getString("data");
						if (!TextUtils.isEmpty(jsondata)) {
							JSONArray jsona = new JSONArray(jsondata);
							int count = jsona.length();
							
							RadioEntry radio = null;
							JSONObject jo = null;
							if (count > 0) {
								// Created only once at least one item exists, so an empty array
								// leaves programs null.
								programs = new ArrayList<RadioEntry>();
								for (int i = 0; i < count; i++) {
									jo = (JSONObject)jsona.get(i);
									radio = new RadioEntry();
									
									// channel_key, channel_name, channel_image_url, program_key,
									// program_name and listener_count are required: a missing one
									// throws and ends the loop, keeping the items read so far.
									radio.setRadioId(jo.getLong("channel_key"));// 频道ID
									radio.setName(jo.getString("channel_name"));// 频道Name
					
									if (!jo.isNull("hz")) {
										String hz = jo.getString("hz");
										// Skips the literal text null as well as empty values, and
										// keeps the part before the first space, so "97.4 MHz"
										// becomes "97.4".
										if (!TextUtils.isEmpty(hz) && !hz.equals("null")) {
											radio.setHz(hz.split(" ")[0]);
										}
									}
									
									radio.setChannelImageUrl(jo.getString("channel_image_url"));// 频道封面图片地址
									radio.setProgramKey(jo.getLong("program_key")); // 节目主键
									radio.setProgramName(jo.getString("program_name")); // 节目名称
									radio.setListenerCount(jo.getInt("listener_count")); // 频道听众数量
									
									// The compere is optional and stays unset when the key is
									// absent or null.
									if (!jo.isNull("program_compere")) {
										radio.setProgramCompere(jo.getString("program_compere")); // 节目主播信息
									}
									
									programs.add(radio);
								}
							}
						}
					}
				} 
				catch (Exception e) {
					// 解析失败时忽略
				}
			}
		}
		
		public ArrayList<RadioEntry> getPrograms() {
			return programs;
		}
	}
	
	/**
	 * 电台SoundHound Response
	 */
	public class SoundHoundResponse extends ResponseCallback {

		private RadioEntry radioEntry = null; // 1.返回具体对象，2.歌曲空， 3，节目为空 .
		
        /**
         * 解析出当前歌曲信息
         */
		@Override
		public void onResponse(byte[] data) {
			// Cleared first, so each reply starts from no result.
			radioEntry = null;
			String dataStr = new String(data);
			
			try {
				JSONObject json = new JSONObject(dataStr);
				if (!json.isNull("data")) {
					String jsondata = json.getString("data");
					if (!TextUtils.isEmpty(jsondata)) {
						JSONArray jsona = new JSONArray(jsondata);
						int count = jsona.length();
						
						if (count > 0) {
							// Only the first item is read, and its flag picks the result: 0 gives
							// null, 1 an entry with no song, 2 an entry with a parsed song, and
							// any other value null.
							JSONObject jo = (JSONObject)jsona.get(0); // Just first Object Item.
							int flag = jo.getInt("flag");
							if (flag == 0) {
								radioEntry = null; 
							}
							else if (flag == 1) {
								radioEntry = new RadioEntry();
							}
							else if (flag == 2) {
								radioEntry = new RadioEntry();
								SongEntry songEntry = new SongEntry();
								LogUtil.debug("mof", "song mo:" + jo.toString());
								// Each song field is copied only when its key is present; a
								// present key holding a value of the wrong type throws and ends in
								// the catch.
								if (jo.has("songname")) {
									songEntry.setSongName(jo.getString("songname")); 
								}
								if (jo.has("singer")) {
									songEntry.setSinger(jo.getString("singer")); 
								}
					            
								if (jo.has("lyric_url")) {
					            songEntry.setLyricUrl(jo.getString("lyric_url")); 
								}
					            
								if (jo.has("timeoffset")) {
					            songEntry.setTimeOffset(jo.getLong("timeoffset")); 
								}
					            
								if (jo.has("timelength_128")) {
					            // The 128 length also fills the general length, just as the 128
					            // hash fills the general hash below.
					            songEntry.setTimeLength(jo.getLong("timelength_128")); 
					            songEntry.setTimeLength128(jo.getLong("timelength_128"));
								}
					            
								if (jo.has("timelength_192")) {
					            songEntry.setTimeLength192(jo.getLong("timelength_192")); 
								}
					            
								if (jo.has("timelength_320")) {
					            songEntry.setTimeLength320(jo.getLong("timelength_320")); 
								}
					            
								if (jo.has("timelength_ape")) {
					            songEntry.setTimeLengthApe(jo.getLong("timelength_ape")); 
								}
					            
								if (jo.has("timelength_flac")) {
					            songEntry.setTimeLengthFlac(jo.getLong("timelength_flac")); 
								}
					            
								if (jo.has("filesize_128")) {
					            songEntry.setFileSize128(jo.getLong("filesize_128")); 
								}
					            
								if (jo.has("filesize_192")) {
					            songEntry.setFileSize192(jo.getLong("filesize_192")); 
								}
					            
								if (jo.has("filesize_320")) {
					            songEntry.setFileSize320(jo.getLong("filesize_320")); 
								}
					            
								if (jo.has("filesize_ape")) {
					            songEntry.setFileSizeApe(jo.getLong("filesize_ape")); 
								}
					            
								if (jo.has("filesize_flac")) {
					            songEntry.setFileSizeFlac(jo.getLong("filesize_flac")); 
								}
					            
								if (jo.has("hash_128")) {
					            songEntry.setHash(jo.getString("hash_128")); // 128歌曲HASH ID
					            songEntry.setHash128(jo.getString("hash_128"));
								}
					            
					            if (jo.has("hash_192")) {
					            songEntry.setHash192(jo.getString("hash_192")); // 192歌曲HASH ID
					            }
					            
					            if (jo.has("hash_320")) {
					            songEntry.setHash320(jo.getString("hash_320")); // 320歌曲HASH ID
					            }
					            
					            if (jo.has("hash_ape")) {
					            songEntry.setHashApe(jo.getString("hash_ape")); // ape歌曲HASH ID
					            }
					            
					            if (jo.has("hash_flac")) {
					            songEntry.setHashFlac(jo.getString("hash_flac")); // flac歌曲HASH ID
					            }
					            radioEntry.setSong(songEntry);
					            
								// Only the flag 2 path marks song info as loaded.
								radioEntry.setSongInfoLoaded(true);
							}
						}// if count > 0
					}// jsondata
				}// if !json..
			} 
			catch (Exception e) {
				// Any parse failure, even partway through flag 2, yields a non-null entry with no
				// song, unlike the null from flag 0. PollDataManager keeps requesting after this
				// result but stops after a null.
				radioEntry = new RadioEntry();
				radioEntry.setSongInfoLoaded(false);
			}
		}

		public RadioEntry getRadioEntry() {
			return radioEntry;
		}
	}
	
	/**
	 * 获取频道节目列表Response
	 */
	public ProgramListResponse fetchPrograms(ArrayList<Long> channelKeys) throws Exception {
		// Path segments go in this order: version, list type, then the channel keys.
		ArrayList<String> params = new ArrayList<String>();
		params.add("v7");//api版本
		params.add("program_list");//list
		StringBuffer sb = new StringBuffer();
		
		// Keys are joined with '*' and the trailing one is removed: keys 12 and 34 give "12*34".
		for (int i = 0; i < channelKeys.size(); i++) {
			sb.append(channelKeys.get(i));
			sb.append("*");
		}
		
		// Skipped for an empty key list, where nothing was appended.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		
		params.add(sb.toString());
		ProgramListResponse response = new ProgramListResponse();
		// The caller reads the returned callback's fields as soon as this method returns.
		sendRequest(new ProgramListRequest(params), response);
		return response;
	}
	
	/**
	 * 获取当前频道正在播放的歌曲信息
	 */
	public SoundHoundResponse fetchSoundHound(long channelKey) throws Exception {
		ArrayList<String> params = new ArrayList<String>();
		params.add("v7");//api版本
		params.add("soundhound_list");//list
		// Example segments: "v7", "soundhound_list", "12".
		params.add(String.valueOf(channelKey));//具体频道
		SoundHoundResponse response = new SoundHoundResponse();
		sendRequest(new SoundHoundRequest(params), response);
		return response;
	}
	
	/**
	 * 获取频道及节目List请求
	 */
	public class ProgramListRequest extends NetworkRequester.GetRequest {
		public ProgramListRequest(ArrayList<String> params) {
			super(params);
		}
	}
	
	/**
	 * 获取SoundHound请求
	 */
	public class SoundHoundRequest extends NetworkRequester.GetRequest {
		public SoundHoundRequest(ArrayList<String> params) {
			super(params);
		}
	}
}
