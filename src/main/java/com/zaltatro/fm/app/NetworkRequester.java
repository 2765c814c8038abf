/*
 * Issues GET requests through the shared NetworkManager and hands the raw response bytes to a
 * caller's callback. sendRequest builds a BytesResponseHandler, passes it with the request to
 * NetworkManager, and then asks the handler to deliver whatever bytes setContext stored. The inner
 * classes are non-static, so instances are made through an existing NetworkRequester, e.g.
 * requester.new GetRequest(segments).
 */
package com.zaltatro.fm.app;

import android.content.Context;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.network.NetworkManager;
import com.zaltatro.common.network.NetworkTypes;
import com.zaltatro.common.network.protocol.ResponseHandler;
import com.zaltatro.fm.common.BaseCallback;
import com.zaltatro.fm.common.FmBaseApiRequest;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class NetworkRequester {
	protected Context context = null;

	public NetworkRequester(Context context) {
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		this.context = context;
	}

	/**
	 * The callback runs only if bytes are present when request returns; header and content errors
	 * go to handler methods that do nothing with them, and exceptions from NetworkManager
	 * propagate to the caller.
	 */
	public void sendRequest(GetRequest request, ResponseCallback callback) throws Exception {
		BytesResponseHandler handler = new BytesResponseHandler();
		NetworkManager.getInstance().request(request, handler);
		handler.getResponseData(callback);
	}

	public abstract class ResponseCallback extends BaseCallback {

		public ResponseCallback() {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		public abstract void onResponse(byte[] response);
	}

	public class BytesResponseHandler implements ResponseHandler<ResponseCallback> {
		private byte[] responseBytes;

		public BytesResponseHandler() {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		@Override
		public void getResponseData(Object callback) {
			handleResponse((ResponseCallback) callback);
		}

		@Override
		public void setContext(byte[] responseBytes) {
			// Holds the response body that handleResponse later passes on.
			this.responseBytes = responseBytes;
		}

		public void handleResponse(ResponseCallback callback) {
			if (responseBytes != null)
				callback.onResponse(responseBytes);
		}

		@Override
		public void onHeaderException(int httpCode, String message,
				int errorCode, Header[] headers) {

		}

		@Override
		public void onContentException(int httpCode, String message,
				int errorCode, byte[] content) {

		}

		@Override
		public NetworkTypes.ResponseType getResponseType() {
			// BYTES matches setContext receiving a byte array.
			return NetworkTypes.ResponseType.BYTES;
		}

	}

	public class GetRequest extends FmBaseApiRequest {

		public GetRequest(ArrayList<String> seg) {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
			// The segments go to FmBaseApiRequest; a GET carries no body, so the entity below is
			// null.
			super.setPathSegments(seg);
		}

		@Override
		public String getRequestType() {
			return "GET";
		}

		@Override
		public ConfigKey getConfigKey() {
			return FmConfigKeys.REQUEST_URL;
		}

		@Override
		public HttpEntity getPostRequestEntity() {
			return null;
		}

		@Override
		public String getRequestModuleName() {
			return null;
		}

	}

}
