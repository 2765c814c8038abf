/*
 * Fetches the current song for one or more channels. fetchSongs sends the given key string as a
 * single path segment in a synchronous GET built from the SONG_LIST config key. The response
 * handler then turns the stored bytes into a map from channel key to SongEntry.
 */
package com.zaltatro.fm.data;

import android.text.TextUtils;

import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.common.network.NetworkTypes;
import com.zaltatro.common.network.NetworkManager;
import com.zaltatro.fm.app.FmConfigKeys;
import com.zaltatro.fm.common.FmBaseApiRequest;
import com.zaltatro.fm.common.FmBaseRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class SongListLoader {

	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	private static SongListLoader instance;

	private SongListLoader() {
		super();
	}


	public static SongListLoader getInstance() {
		if (instance == null) {
			instance = new SongListLoader();
		}
		return instance;
	}

	/**
	 * The channelKeys string is passed through unchanged as the only path segment, and request
	 * exceptions are rethrown.
	 */
	public HashMap<Long, SongEntry> fetchSongs(String channelKeys)
			throws Exception {
		ArrayList<String> paramList = new ArrayList<String>();
		paramList.add(channelKeys);
		SongRequest request = new SongRequest(paramList);
		SongResponseHandler responseHandler = new SongResponseHandler();
		try {
			NetworkManager.getInstance().request(request, responseHandler);
			return responseHandler.parseSongs();
		} catch (Exception e) {
			throw e;
		}

	}

	class SongResponseHandler extends FmBaseRequest<Object> {
		private byte[] content;

		public void setContext(byte[] content) {
			this.content = content;
		}

		@Override
		public void getResponseData(Object data) {
		}

		/**
		 * Returns null when no body was stored, when status or data is missing or null, when data
		 * is an empty array, or when any parse step throws. The status value itself is checked
		 * only for presence, not for its content.
		 */
		public HashMap<Long, SongEntry> parseSongs() {
			if (content != null) {
				String text = new String(content);
				try {
					JSONObject json = new JSONObject(text);
					if (!json.isNull("status") && !json.isNull("data")) {
						String jsonData = json.getString("data");
						if (!TextUtils.isEmpty(jsonData)) {
							JSONArray datas = new JSONArray(jsonData);
							int len = datas.length();
							if (len > 0) {
								HashMap<Long, SongEntry> map = new HashMap<Long, SongEntry>();
								for (int i = 0; i < len; i++) {
									JSONObject songJson = (JSONObject) datas
											.get(i);
									SongEntry song = new SongEntry();
									// songname, singer and channel_key are required for each
									// entry; a missing one aborts the whole parse and yields null.
									song.setSongName(songJson
											.getString("songname"));
									song.setSinger(songJson.getString("singer"));
									song.setChannelKey(songJson
											.getLong("channel_key"));
									if (!songJson.isNull("lyric_url")) {
										song.setLyricUrl(songJson
												.getString("lyric_url"));
									}
									// Keyed by channel key, so when two songs share a channel only
									// the later one remains.
									map.put(Long.valueOf(song.getChannelKey()),
											song);
								}
								return map;
							}
						}
					}
				} catch (Exception e) {

				}
			}
			return null;
		}

		@Override
		public void onHeaderException(int httpCode, String message, int errorCode,
				Header[] headers) {
		}

		@Override
		public void onContentException(int httpCode, String message, int errorCode,
				byte[] content) {
		}

		@Override
		public NetworkTypes.ResponseType getResponseType() {
			return NetworkTypes.ResponseType.BYTES;
		}

	}

	class SongRequest extends FmBaseApiRequest {
		public SongRequest(ArrayList<String> paramList) {
			super();
			setPathSegments(paramList);
		}

		@Override
		public String getRequestType() {
			return "GET";
		}

		@Override
		public HttpEntity getPostRequestEntity() {
			return null;
		}

		@Override
		public String getRequestModuleName() {
			return null;
		}

		@Override
		public ConfigKey getConfigKey() {
			return FmConfigKeys.SONG_LIST;
		}
	}
	
}
