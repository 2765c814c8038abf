/*
 * Loads the hot-radio list, first from cache entry 0 under "type_category" and, when that entry is
 * empty, from a GET whose path segments are hot_list, 0, 0. Both paths end in parseHotRadios,
 * which turns the "hot_list" JSON array into RadioEntry objects. These are held in a RadioResult
 * both as a list and as a map keyed by channel key. The nested handler keeps the raw body the
 * network layer gives it, and parses it into the result only when fetchHotRadios asks.
 */
package com.zaltatro.fm.data;

import android.text.TextUtils;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.network.NetworkManager;
import com.zaltatro.common.network.NetworkTypes;
import com.zaltatro.common.utils.StringUtil;
import com.zaltatro.fm.app.FmConfigKeys;
import com.zaltatro.fm.cache.FileCache;
import com.zaltatro.fm.common.FmBaseApiRequest;
import com.zaltatro.fm.common.FmBaseRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class HotRadioFetcher {
	private volatile static HotRadioFetcher instance;

	protected HotRadioFetcher() {
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
	}

	/**
	 * Checks once without the lock and again inside it, so only one instance is built even when
	 * threads race on the first call; the volatile field lets other threads see it fully built.
	 */
	public static HotRadioFetcher getInstance() {
		if (instance == null) {
			synchronized (HotRadioFetcher.class) {
				if (instance == null) {
					instance = new HotRadioFetcher();
				}
			}
		}
		return instance;
	}

	public RadioResult fetchHotRadios(){
		// The current time lets the cache judge whether the stored text is still usable. An empty
		// or missing entry sends the call to the network.
		String content = FileCache.getInstance().readText(
				System.currentTimeMillis(), "type_category", 0);
		RadioResult result = new RadioResult();
		if (!StringUtil.isEmpty(content)) {
			parseHotRadios(content, result, false);
		} else {
			ArrayList<String> params = new ArrayList<String>();
			params.add("hot_list");
			params.add("0");
			params.add("0");
			HotRadioRequest request = new HotRadioRequest(params);
			HotRadioHandler handler = new HotRadioHandler();
			NetworkManager network = NetworkManager.getInstance();
			// An exception from the request is dropped; parsing below still runs on whatever body,
			// if any, the handler received.
			try {
				network.request(request, handler);
			} catch (Exception e) {
			}
			result.response = network.getResponseInfo();
			// The handler does not fill result by itself, so parsing has to be started here after
			// the request returns.
			handler.getResponseData(result);
		}
		return result;
	}

	/**
	 * Entries are built in local collections and assigned only after the loop. A missing required
	 * field therefore throws, and the catch leaves result untouched, with no partial list.
	 */
	private void parseHotRadios(String content, RadioResult result, boolean fromServer) {
		if (!StringUtil.isEmpty(content)) {
			try {
				JSONObject jsonObject = new JSONObject(content);
				if (!jsonObject.isNull("hot_list")) {
					String radioStr = jsonObject.getString("hot_list");
					if (!TextUtils.isEmpty(radioStr)) {
						JSONArray array = new JSONArray(radioStr);
						int length = array.length();
						if (length > 0) {
							ArrayList<RadioEntry> radios = new ArrayList<RadioEntry>();
							HashMap<Long, RadioEntry> radioMap = new HashMap<Long, RadioEntry>();
							for (int i = 0; i < length; ++i) {
								JSONObject data = (JSONObject) array.get(i);
								RadioEntry radio = new RadioEntry();
								radio.setRadioId(data.getLong("channel_key"));
								radio.setName(data.getString("channel_name"));
								if (!data.isNull("hz")) {
									String hz = data.getString("hz");
									if (!TextUtils.isEmpty(hz) && !hz.equals("null")) {
										// Keeps only the text before the first space, so "98.6
										// MHz" is stored as "98.6"; the literal text "null" is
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
								// A repeated channel key replaces the earlier map entry while the
								// list keeps both, so the two can differ in size.
								radioMap.put(radio.getRadioId(), radio);
								radios.add(radio);
							}
							result.setSuccess(true);
							result.setRadios(radios);
							result.setRadioMap(radioMap);
							// Only content from the server is cached; a cache hit is not written back.
							if (fromServer)
								FileCache.getInstance().writeText(content, System.currentTimeMillis(), "type_category", 0);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	private class HotRadioRequest extends FmBaseApiRequest {
		public HotRadioRequest(ArrayList<String> segments) {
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

	/**
	 * Gets the raw body through setContext during the request. Both error callbacks do nothing, so
	 * failures show only as a missing or empty body.
	 */
	private class HotRadioHandler extends FmBaseRequest<RadioResult> {

		private byte[] body;

		private HotRadioHandler() {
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
			parseResponse((RadioResult) response);
		}

		@Override
		public NetworkTypes.ResponseType getResponseType() {
			return NetworkTypes.ResponseType.BYTES;
		}

		/**
		 * A null or empty body leaves result as created. If building the string throws, the trace
		 * is printed, and the retry with an empty string parses nothing.
		 */
		public void parseResponse(RadioResult result) {
			try {
				if (body != null && body.length > 0)
				{
					parseHotRadios(new String(body), result, true);
				}
			} catch (Exception e){
				e.printStackTrace();
				parseHotRadios("", result, true);
			}
		}
	}
}
