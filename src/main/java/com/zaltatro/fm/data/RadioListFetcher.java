/*
 * Requests the channel list with a bodyless GET to the endpoint configured under the channel-list
 * key, and returns the "data" array of the JSON reply. The handler only stores the raw body;
 * fetchChannelArray reads the array from it after the request returns.
 */
package com.zaltatro.fm.data;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.network.NetworkManager;
import com.zaltatro.common.network.NetworkTypes;
import com.zaltatro.fm.app.FmConfigKeys;
import com.zaltatro.fm.common.FmBaseApiRequest;
import com.zaltatro.fm.common.FmBaseRequest;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class RadioListFetcher {
	
	private static RadioListFetcher instance;
	
	/**
	 * Creates the instance on the first call, without locking.
	 */
	public static RadioListFetcher getInstance() {
		if (instance == null)
			instance = new RadioListFetcher();
		return instance;
	}
	
	private RadioListFetcher() {
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
	}
	
	/**
	 * Exceptions from the network layer reach the caller. A reply without status or data, or one
	 * that is not valid JSON, yields null instead.
	 */
	public JSONArray fetchChannelArray() throws Exception {
		ChannelRequest request = new ChannelRequest();
		JsonArrayHandler handler = new JsonArrayHandler();
		
		try {
			NetworkManager.getInstance().request(request, handler);
			return handler.getDataArray();
		} catch (Exception e) {
			throw e;
		}
	}
	
	class JsonArrayHandler extends FmBaseRequest<Object> {
		private byte[] body;
		
		JsonArrayHandler() {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}
		
		@Override
		public void setContext(byte[] body) {
			this.body = body;
		}
		
		@Override
		public void onHeaderException(int httpCode, String message, int errorCode, Header[] headers) {;}
		
		@Override
		public void onContentException(int httpCode, String message, int errorCode, byte[] content) {;}
		
		/**
		 * Left empty: callers read the parsed array through getDataArray.
		 */
		@Override
		public void getResponseData(Object response) {
			;
		}
		
		public JSONArray getDataArray() {
			if (body != null) {
				String response = new String(body);
				
				try {
					JSONObject jsonObj = new JSONObject(response);
					// Both keys must be present and non-null. For example,
					// {"status":1,"data":[...]} returns the array, while a reply without status
					// returns null even when data is there.
					if (!jsonObj.isNull("status") && !jsonObj.isNull("data")) {
						// getJSONArray throws when data is not an array, and the catch below turns
						// that into a null return.
						JSONArray array = jsonObj.getJSONArray("data");
						if (array != null) {
							return array;
						}
					}
				} catch (Exception e) {;}
			}
			
			return null;
		}

		@Override
		public NetworkTypes.ResponseType getResponseType() {
			return NetworkTypes.ResponseType.BYTES;
		}
	}
	
	/**
	 * 请求频道列表的请求
	 */
	private class ChannelRequest extends FmBaseApiRequest {
		private ChannelRequest() {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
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
			return FmConfigKeys.CHANNEL_LIST;
		}
	}
}
