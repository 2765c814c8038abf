/*
 * Times how long a GET of a test file on a given host takes to start delivering its body.
 * testSpeed stores the start time and requests host + "/testspeed/test.ts" as a stream.
 * SpeedCallback then replaces the stored start time with the elapsed milliseconds when the content
 * is handed over.
 */
package com.zaltatro.fm.stats;

import android.content.Context;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.network.transfer.ContentReceiver;
import com.zaltatro.common.network.transfer.ResponseChecker;
import com.zaltatro.common.network.transfer.TransferProgress;
import com.zaltatro.common.network.NetworkManager;
import com.zaltatro.common.network.protocol.RequestPackage;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class SpeedTester {
	private long elapsedMillis;
	private String host;
	private Context context;
	
	public SpeedTester(Context context) {
		if (DebugFlags.enabled) System.out.println(Hack.class);
		this.context = context;
	}
	
	/**
	 * The request runs synchronously, and elapsedMillis first holds the start time. handleStream
	 * replaces it with the difference. If the request fails, 0 is returned, which the caller takes
	 * as failure. Not thread-safe: host and
	 * elapsedMillis are shared per instance.
	 */
	public long testSpeed(String host) {
	    this.host = host;
		TestRequest request = new TestRequest();
		
		try {
			elapsedMillis = System.currentTimeMillis();
			NetworkManager.getInstance().requestStream(request, new SpeedCallback());
		} catch (Exception e) {
			elapsedMillis = 0;
		}

		return elapsedMillis;
	}
	
	private class TestRequest extends RequestPackage {
		private TestRequest() {
			if (DebugFlags.enabled) System.out.println(Hack.class);
		}

		@Override
		public String getUrl() {
			return host + "/testspeed/test.ts";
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
	}
	
	/**
	 * Accepts every status code, status message and header set, so an error reply also reaches
	 * saveContent and is timed like a success.
	 */
	class SpeedCallback implements ResponseChecker, ContentReceiver {
		SpeedCallback() {
			if (DebugFlags.enabled) System.out.println(Hack.class);
		}

		@Override
		public boolean acceptStatus(int statusCode) {
			return true;
		}

		@Override
		public boolean shouldAccept(String statusMessage) {
			return true;
		}

		@Override
		public boolean parseHeaders(Header[] headers) {
			return true;
		}

		// 收到响应流时计算耗时
		@Override
		public void saveContent(InputStream is, long totalLength, TransferProgress transProgress)
				throws Exception {
			// The stream is never read, so the figure covers the time until the body is handed
			// over, not the download. A start of 1000 and a call at 1250 leave 250.
			elapsedMillis = System.currentTimeMillis() - elapsedMillis;
		}
	}
}
