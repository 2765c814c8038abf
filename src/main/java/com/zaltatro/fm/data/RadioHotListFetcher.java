/*
 * Fetches a page of hot radios straight from the network, with no cache, as a GET whose path
 * segments are hot_list, 2 and the page size. The handler stores the raw body during the request.
 * When fetchHotList calls getResponseData, it parses the "hot_list" array into RadioEntry objects,
 * which go into the RadioResult both as a list and as a map by channel key.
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

public class RadioHotListFetcher {
	private volatile static RadioHotListFetcher instance;

	protected RadioHotListFetcher() {
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
	}

	public static RadioHotListFetcher getInstance() {
		if (instance == null) {
			synchronized (RadioHotListFetcher.class) {
				if (instance == null) {
					instance = new RadioHotListFetcher();
				}
			}
		}
		return instance;
	}

	/**
	 * For example, pageSize 20 gives the segments hot_list/2/20. The value is sent as given, with
	 * no range check.
	 */
	public RadioResult fetchHotList(int pageSize){
		ArrayList<String> params = new ArrayList<String>();
		params.add("hot_list");
		params.add("2");
		params.add(String.valueOf(pageSize));
		HotListRequest request = new HotListRequest(params);
		HotListHandler handler = new HotListHandler();
		RadioResult result = new RadioResult();
		NetworkManager network = NetworkManager.getInstance();
		// A thrown request error is dropped, and parsing still runs on whatever body the handler
		// holds.
		try {
			network.request(request, handler);
		} catch (Exception e) {
		}
		// Response info is copied before parsing, so callers can inspect it even when no radios
		// were parsed.
		result.response = network.getResponseInfo();
		handler.getResponseData(result);

		return result;
	}

	private class HotListRequest extends FmBaseApiRequest {
		public HotListRequest(ArrayList<String> segments) {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
			setPathSegments(segments);
		}

		@Override
		public ConfigKey getConfigKey() {
			return FmConfigKeys.RADIO_API;
		}

		@Override
		public HttpEntity getPostRequestEntity() {
			return null;
		}

		@Override
		public String getRequestType() {
			return "GET";
		}

		@Override
		public String getRequestModuleName() {
			return null;
		}

	}

	private class HotListHandler extends FmBaseRequest<RadioResult> {

		private byte[] body;

		private HotListHandler() {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		@Override
		public void setContext(byte[] body) {
			this.body = body;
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
		public void getResponseData(Object response) {
			parseRadios((RadioResult) response);

		}

		@Override
		public NetworkTypes.ResponseType getResponseType() {
			return NetworkTypes.ResponseType.BYTES;
		}

		public void parseRadios(RadioResult result) {
			// Without a body the result keeps its defaults, and getRadios returns its initial
			// empty list.
			if (body == null || body == null) {
				return;
			}
			String str = new String(body);
			try {
				JSONObject jsonObject = new JSONObject(str);
				if (!jsonObject.isNull("hot_list")) {
					String radioStr = jsonObject.getString("hot_list");
					if (!TextUtils.isEmpty(radioStr)) {
						JSONArray array = new JSONArray(radioStr);
						int length = array.length();
						if (length > 0) {
							ArrayList<RadioEntry> radios = new ArrayList<RadioEntry>();
							HashMap<Long, RadioEntry> radioMap = new HashMap<Long, RadioEntry>();
							for (int i = 0; i < length; ++i) {
								// Each element must be a JSON object. Any other value, or a
								// missing required field, makes the whole parse stop with result
								// unchanged.
								JSONObject data = (JSONObject) array.get(i);
								RadioEntry radio = new RadioEntry();
								radio.setRadioId(data.getLong("channel_key"));
								radio.setName(data.getString("channel_name"));
								if (!data.isNull("hz")) {
									String hz = data.getString("hz");
									if (!TextUtils.isEmpty(hz) && !hz.equals("null")) {
										// "98.6 MHz" becomes "98.6"; a literal "null" string is
										// skipped.
										radio.setHz(hz.split(" ")[0]);
									}
								}
								radio.setChannelImageUrl(data.getString("channel_image_url"));
								radio.setProgramKey(data.getLong("program_key"));
								radio.setProgramName(data.getString("program_name"));
								radio.setListenerCount(data.getInt("listener_count"));
								if (!data.isNull("program_compere"))
									radio.setProgramCompere(data.getString("program_compere"));

								// A later duplicate of a channel key overwrites the map entry,
								// while the list keeps every one.
								radioMap.put(radio.getRadioId(), radio);
								radios.add(radio);
							}

							// Reached only when the array had at least one element and every entry
							// parsed.
							result.setSuccess(true);
							result.setRadios(radios);
							result.setRadioMap(radioMap);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

}
