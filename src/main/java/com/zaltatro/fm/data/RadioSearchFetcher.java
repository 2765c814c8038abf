/*
 * Searches radios by a key sent as the single path segment of a GET to the configured search
 * endpoint. The handler keeps the raw response body. After the request, searchRadios asks it to
 * parse the "data" array into RadioEntry objects, which go into a new RadioResult as a list and as
 * a map keyed by channel key. Nothing is cached, and a failed or empty reply returns a result with
 * no radios.
 */
package com.zaltatro.fm.data;

import android.text.TextUtils;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.network.NetworkManager;
import com.zaltatro.common.network.NetworkTypes;
import com.zaltatro.fm.app.FmConfigKeys;
import com.zaltatro.fm.common.FmBaseApiRequest;
import com.zaltatro.fm.common.FmBaseRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class RadioSearchFetcher {
	
	private static RadioSearchFetcher instance;
	
	public static RadioSearchFetcher getInstance() {
		// Created on the first call, without locking.
		if (instance == null)
			instance = new RadioSearchFetcher();
		return instance;
	}
	
	private RadioSearchFetcher() {
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
	}
	
	/**
	 * The key is passed on as given; for example, "news" yields the one-segment list ["news"].
	 */
	public RadioResult searchRadios(String key) {
		ArrayList<String> params = new ArrayList<String>();
		params.add(key);
		
		RadioSearchRequest request = new RadioSearchRequest(params);
		RadioResultHandler handler = new RadioResultHandler();
		RadioResult result = new RadioResult();
		
		try {
			// A thrown request error is dropped, and parsing still runs on whatever body was
			// stored.
			NetworkManager.getInstance().request(request, handler);
		} catch (Exception e) {
		}
		
		handler.getResponseData(result);
		
		return result;
	}
	
	private class RadioResultHandler extends FmBaseRequest<RadioResult> {
		private byte[] body;

		private RadioResultHandler() {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		@Override
		public void setContext(byte[] body) {
			this.body = body;
		}

		@Override
		public void onHeaderException(int httpCode, String message, int errorCode, Header[] headers) {
		}

		@Override
		public void onContentException(int httpCode, String message, int errorCode,
				byte[] content) {
		}

		@Override
		public void getResponseData(Object response) {
			parseRadios((RadioResult) response);
		}

		@Override
		public NetworkTypes.ResponseType getResponseType() {
			return NetworkTypes.ResponseType.BYTES;
		}

		public void parseRadios(RadioResult result) {
			if (body != null) {
				String str = new String(body);
				
				try {
					JSONObject jsonObject = new JSONObject(str);
					// Here the array sits under "data"; a missing or null value leaves the result
					// unchanged.
					if (!jsonObject.isNull("data")) {
						String radioStr = jsonObject.getString("data");
						if (!TextUtils.isEmpty(radioStr)) {
							// The text from getString is parsed again into an array, so a value
							// that is not a JSON array throws and ends the parse.
							JSONArray array = new JSONArray(radioStr);
							int length = array.length();
							if (length > 0) {
								ArrayList<RadioEntry> radios = new ArrayList<RadioEntry>();
								HashMap<Long, RadioEntry> radioMap = new HashMap<Long, RadioEntry>();
								
								for (int i = 0; i < length; ++i) {
									JSONObject data = (JSONObject) array.get(i);
									
									RadioEntry radio = new RadioEntry();
									// A missing channel_key, channel_name, channel_image_url,
									// program_key, program_name or listener_count throws and
									// discards every entry, since nothing reaches result before
									// the loop ends.
									radio.setRadioId(data.getLong("channel_key"));
									radio.setName(data.getString("channel_name"));
									if (!data.isNull("hz")) {
										String hz = data.getString("hz");
										if (!TextUtils.isEmpty(hz) && !hz.equals("null"))
											radio.setHz(hz.split(" ")[0]);
									}
									radio.setChannelImageUrl(data.getString("channel_image_url"));
									radio.setProgramKey(data.getLong("program_key"));
									radio.setProgramName(data.getString("program_name"));
									radio.setListenerCount(data.getInt("listener_count"));
									if (!data.isNull("program_compere"))
										radio.setProgramCompere(data.getString("program_compere"));
											
									// A repeated channel key keeps the last entry in the map and
									// every entry in the list.
									radioMap.put(radio.getRadioId(), radio);
									radios.add(radio);
								}
								
								result.setSuccess(true);
								result.setRadios(radios);
								result.setRadioMap(radioMap);
								
								
							}
						}
					}
				} catch (Exception e) {;}
			}
		}
	}
	
	private class RadioSearchRequest extends FmBaseApiRequest {
		
		public RadioSearchRequest(ArrayList<String> segments) {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
			setPathSegments(segments);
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
			return FmConfigKeys.RADIO_SEARCH;
		}
	}
}
