/*
 * Loads the radios of one category, chosen by the typeId given at construction. It first reads the
 * file cache under "type_category" for that typeId. Only when nothing usable is cached does it
 * send a GET. parseTypeRadios turns the "program_info_list" array from either source into
 * RadioEntry objects in a RadioResult. The handler stores the raw body during the request and
 * parses it only when fetchTypeRadios calls getResponseData. Each instance serves a single
 * category.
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

public class TypeRadioFetcher {
	/**
	 * Picks both the cache entry and the request path, and stays fixed for the life of the
	 * instance.
	 */
	private int typeId;

	public TypeRadioFetcher(int typeId){
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		this.typeId = typeId;
	}

	public RadioResult fetchTypeRadios(){
		String content = FileCache.getInstance().readText(
				System.currentTimeMillis(), "type_category", typeId);
		RadioResult result = new RadioResult();
		if (!StringUtil.isEmpty(content)) {
			parseTypeRadios(content, result, false);
		} else {
			ArrayList<String> params = new ArrayList<String>();
			params.add("program_info_list");
			params.add("type");
			TypeRadioRequest request;
			// typeId 11 is sent as type 1 with type_key 1. Any other id is sent as type 2 with the
			// id itself; for example, typeId 5 gives program_info_list/type/2/type_key/5.
			if (typeId == 11){
				params.add("1");
				params.add("type_key");
				params.add("1");
				request = new TypeRadioRequest(params);
			} else {
				params.add("2");
				params.add("type_key");
				params.add(String.valueOf(typeId));
				request = new TypeRadioRequest(params);
			}
			TypeRadioHandler handler = new TypeRadioHandler();
			NetworkManager network = NetworkManager.getInstance();
			try {
				// Request errors are dropped, and parsing still runs on whatever body the handler
				// stored.
				network.request(request, handler);
			} catch (Exception e) {
			}
			// Response info is recorded before parsing, so callers see it even when nothing
			// parsed.
			result.response = network.getResponseInfo();
			handler.getResponseData(result);
		}
		return result;
	}

	/**
	 * Shared by both the cache path and the network path. The cache is written only after at least
	 * one entry parses, so empty or broken replies are never cached. A cache hit is re-parsed but
	 * not written again.
	 */
	private void parseTypeRadios(String content, RadioResult result, boolean fromServer) {
		if (!StringUtil.isEmpty(content)) {
			try {
				JSONObject jsonObject = new JSONObject(content);
				if (!jsonObject.isNull("program_info_list")) {
					String radioStr = jsonObject.getString("program_info_list");
					if (!TextUtils.isEmpty(radioStr)) {
						JSONArray array = new JSONArray(radioStr);
						int length = array.length();
						if (length > 0) {
							ArrayList<RadioEntry> radios = new ArrayList<RadioEntry>();
							HashMap<Long, RadioEntry> radioMap = new HashMap<Long, RadioEntry>();
							for (int i = 0; i < length; ++i) {
								// Any element that is not a JSON object, or that lacks a required
								// field, throws and ends the parse with result untouched.
								JSONObject data = (JSONObject) array.get(i);
								RadioEntry radio = new RadioEntry();
								radio.setRadioId(data.getLong("channel_key"));
								radio.setName(data.getString("channel_name"));
								if (!data.isNull("hz")) {
									String hz = data.getString("hz");
									if (!TextUtils.isEmpty(hz) && !hz.equals("null")) {
										// Keeps the text before the first space: "101.7 MHz"
										// becomes "101.7", and the text "null" is skipped.
										radio.setHz(hz.split(" ")[0]);
									}
								}
								radio.setChannelImageUrl(data.getString("channel_image_url"));
								radio.setProgramKey(data.getLong("program_key"));
								radio.setProgramName(data.getString("program_name"));
								radio.setListenerCount(data.getInt("listener_count"));
								if (!data.isNull("program_compere"))
									radio.setProgramCompere(data.getString("program_compere"));
								// A repeated channel key leaves the last entry in the map, while
								// the list keeps all of them.
								radioMap.put(radio.getRadioId(), radio);
								radios.add(radio);
							}
							result.setSuccess(true);
							result.setRadios(radios);
							result.setRadioMap(radioMap);
							if (fromServer)
								FileCache.getInstance().writeText(content, System.currentTimeMillis(), "type_category", typeId);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	private class TypeRadioRequest extends FmBaseApiRequest {
		public TypeRadioRequest(ArrayList<String> segments) {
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

	private class TypeRadioHandler extends FmBaseRequest<RadioResult> {

		private byte[] body;

		private TypeRadioHandler() {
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
		 * A null body makes the String constructor throw. The catch prints the trace, and the
		 * retry with an empty string parses nothing, so result keeps its defaults.
		 */
		public void parseResponse(RadioResult result) {
			try {
				parseTypeRadios(new String(body), result, true);
			} catch (Exception e){
				e.printStackTrace();
				parseTypeRadios("", result, true);
			}
		}
	}
}
