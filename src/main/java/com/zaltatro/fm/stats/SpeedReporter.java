/*
 * Reports one DNS speed-test result to a fixed statistics URL as a GET request. reportSpeed builds
 * a SpeedRequest and passes it to NetworkManager. Once that call returns, SpeedResponseHandler
 * fills a SpeedResult from the stored reply bytes, and reportSpeed returns its success flag. The
 * query adds location, network name, OS, app version, phone model and device identifiers, gathered
 * when the parameters are built.
 */
package com.zaltatro.fm.stats;

import android.content.Context;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.network.NetworkManager;
import com.zaltatro.common.network.NetworkTypes;
import com.zaltatro.common.network.protocol.RequestPackage;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.utils.ParamUtil;
import com.zaltatro.fm.cache.AppInfo;
import com.zaltatro.fm.cache.DbPaths;
import com.zaltatro.fm.common.FmBaseRequest;
import com.zaltatro.fm.common.FmBaseToggle;
import com.zaltatro.fm.prefs.MessagePrefs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class SpeedReporter {
	/**
	 * Read by SpeedRequest for the network name, app version and device identifiers.
	 */
	protected Context context = null;

	public SpeedReporter(Context context) {
		if (DebugFlags.enabled) System.out.println(Hack.class);
		this.context = context;
	}
	
	/**
	 * 上报DNS测速结果
	 * @param url		解析的域名和IP地址
	 * @param speed		测速时间
	 * @return  true成功, false失败
	 * @throws Exception
	 */
	public boolean reportSpeed(String url, long speed) throws Exception {
		
		SpeedRequest request = new SpeedRequest(url, speed);
		SpeedResponseHandler responseHandler = new SpeedResponseHandler();
		
		SpeedResult result = new SpeedResult();

		// Exceptions from the request reach the caller, as the throws clause allows. A reply with
		// no stored body gives false rather than an exception.
		NetworkManager.getInstance().request(request, responseHandler);

		responseHandler.getResponseData(result);
		
		return result.isSuccess();
	}
	
	private class SpeedResponseHandler extends FmBaseRequest<SpeedResult> {
		private byte[] responseBytes;

		private SpeedResponseHandler() {
			if (DebugFlags.enabled) System.out.println(Hack.class);
		}
		
		@Override
		public void onHeaderException(int httpCode,
				String message, int errorCode, Header[] headers) {
		}

		@Override
		public void onContentException(int httpCode,
				String message, int errorCode, byte[] content) {
		}
		
		@Override
		public void getResponseData(Object data) {
			handleResponse((SpeedResult) data);
		}
		
		public void setContext(byte[] data) {
			// The only place responseBytes is filled; handleResponse reads it afterwards.
			responseBytes = data;
		}
		
		public NetworkTypes.ResponseType getResponseType() {
			return NetworkTypes.ResponseType.BYTES;
		}
		
		/**
		 * With no bytes (an empty reply or a failed request), the result is left untouched, so
		 * success keeps its default.
		 */
		public void handleResponse(SpeedResult result) {
			if (responseBytes != null) {
				result.setSuccess(true);
				
				String message = null;
				try {
					message = new String(responseBytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
					
				result.setMessage(message);
				
				LogUtil.debug("speed_dev", "上报DNS测速" + message);
			}
		}
	}
	
	public class SpeedRequest extends RequestPackage {
		private String url;
		private long speed;
		
		public SpeedRequest(String url, long speed) {
			if (DebugFlags.enabled) System.out.println(Hack.class);
			this.url = url;
			this.speed = speed;
		}
		
		@Override
		public String getUrl() {
			// A fixed address, unlike KpiStatistics, which reads its endpoint from configuration.
			return "http://log.fmstats.example/fm/speed";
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
		public String getGetRequestParams() {    
	        StringBuilder sb  = new StringBuilder();
	        
	        String province = MessagePrefs.getPrefs().getProvince();
	        String area = MessagePrefs.getPrefs().getCity();
	        // Province and city are joined with no separator before URL encoding; a null part
	        // becomes the text "null", so a null province and city "X" give "nullX".
	        String location = province + area;
	        
	        try {
				// UTF-8 is a charset every Java platform must support, so this catch branch, like
				// the one for the phone model, is not expected to run.
				location = URLEncoder.encode(location, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	        
	        String nett = NetworkUtils.getNetworkName(context);
	        String os = "Android/" + ParamUtil.format(android.os.Build.VERSION.RELEASE);
			String appver = AppInfo.getAppVersion(context);
			
			String phone = android.os.Build.MODEL;
			
			try {
				phone = URLEncoder.encode(phone, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

	        sb.append("?speed=").append(speed);
	        // url is appended as given, with no encoding, so the caller's string must already be
	        // valid inside a query.
	        sb.append("&url=").append(url);
	        sb.append("&location=").append(location);
	        sb.append("&nett=").append(nett);
	        sb.append("&phone=").append(ParamUtil.format(phone));
	        sb.append("&os=").append(os);
	        sb.append("&appver=").append(appver);
	        // imei and imsi are read through DbPaths each time the query string is built.
	        sb.append("&imei=").append(DbPaths.getImei(context));
	        sb.append("&imsi=").append(DbPaths.getImsi(context));
	        
	        return sb.toString();
	    }
	}
	
	public class SpeedResult extends FmBaseToggle {
		private String message;

		public SpeedResult() {
			if (DebugFlags.enabled) System.out.println(Hack.class);
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}
}
