/*
 * Sends KPI usage events such as app start, listen time, search, favourite and new install. A
 * lazily created singleton reads device identifiers once. reportKpi then logs the event and, on a
 * new thread, builds an ordered parameter map and wraps it in a KpiRequest. It sends that request
 * over HTTP, through CSCC, or both, as CsccHelper's send type for the KPI_REPORT key decides. For
 * stype 6 the HTTP status and the CSCC callback decide the new-user flag in MessagePrefs.
 */
package com.zaltatro.fm.stats;

import android.content.Context;
import android.os.RemoteException;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.module.fm.FmDeviceInfo;
import com.zaltatro.common.network.NetworkManager;
import com.zaltatro.common.network.NetworkTypes;
import com.zaltatro.common.network.protocol.RequestPackage;
import com.zaltatro.common.settings.CommonSettings;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.cscc.CsccHelper;
import com.zaltatro.common.statistics.cscc.entity.CsccCallback;
import com.zaltatro.common.statistics.cscc.entity.CsccEntity;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.common.utils.ParamUtil;
import com.zaltatro.common.utils.StringUtil;
import com.zaltatro.common.utils.SystemUtils;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.fm.app.FmConfigKeys;
import com.zaltatro.fm.common.FmBaseRequest;
import com.zaltatro.fm.common.FmBaseToggle;
import com.zaltatro.fm.prefs.MessagePrefs;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * kpi统计
 */
public class KpiStatistics {
	protected Context context = null;
	/**
	 * Created on the first getInstance call; the context passed then is kept, and contexts passed
	 * later are ignored.
	 */
	private static KpiStatistics instance = null;
	private String imei, platId, cid, model, resolution, apiVersion, appVersion, mid, uuid;
	/**
	 * Overwritten on the worker thread at the start of each report, so it reflects the network at
	 * send time rather than at construction.
	 */
	private int netType = -1;

	private KpiStatistics(Context context) {
		if (DebugFlags.enabled) System.out.println(Hack.class);
		this.context = context;
		loadDeviceInfo();
	}
	
	public static KpiStatistics getInstance(Context context) {
		if (instance == null) {
			instance = new KpiStatistics(context);
		}
		return instance;
	}

	/**
	 * 上报kpi
	 */
	public void reportKpi(final int stype, final long listentimes, final long validtimes, final int playtype, final int collect) {

		// Logging runs on the caller's thread before the worker starts, so the log line appears
		// even if the send later fails.
		logKpi(stype, listentimes, validtimes, playtype, collect);
		new Thread(){
			{
				if (DebugFlags.enabled) System.out.println(Hack.class);
			}

			@Override
			public void run() {
				netType = FmDeviceInfo.getNetType(context);
				
				// LinkedHashMap keeps insertion order, so the query string lists the parameters
				// exactly as they are put here, starting with type=22.
				LinkedHashMap<String, Object> map =
					new LinkedHashMap<String, Object>();
				map.put("type", 22);
				map.put("imei", imei);
				map.put("platid", platId);
				map.put("cid", cid);
				map.put("model", ParamUtil.format(model));
				map.put("wh", resolution);
				map.put("apiver", apiVersion);
				map.put("ver", appVersion);
				map.put("nettype", netType);
				map.put("stype", stype);
				map.put("mid", mid);
				map.put("uuid", uuid);
				
				// Optional values are added only when non-zero, so a report with stype 1 and all
				// other arguments 0 carries only the twelve fixed parameters.
				if (listentimes > 0) {
					map.put("listentimes", listentimes);//播放时长 stype=3
				}
				if (validtimes > 0) {
					map.put("validtimes", validtimes);//收听大于10s的时长 stype=2
				}
				if (playtype != 0) {
					map.put("playtype", playtype);//搜索结果点击:1、搜索进入：2 stype=4
				}
				if (collect != 0) {
					map.put("collect", collect);//取消收藏:2、收藏电台：1 stype=5
				}
				
				KpiRequest request = new KpiRequest(map);
				KpiResponseHandler responseHandler = new KpiResponseHandler();
				
				KpiResult result = new KpiResult();
				
				// As the branch comments state, send type 0 means HTTP only, 1 means CSCC only and
				// 2 means both; any other value sends nothing.
				int sendType = CsccHelper.getSendType(request.getConfigKey());
				// A one-element array lets the anonymous CSCC listener see a value this thread
				// changes. It starts true and becomes false only when an stype 6 HTTP report gets
				// status 200.
				boolean[] httpFailed = {true};

				// 开关为0或2时走HTTP上报
				if (sendType == 0 || sendType == 2) {
					// Any exception from the request is swallowed, leaving httpFailed true; the
					// CSCC branch still runs when the send type is 2.
					try {
						NetworkManager.getInstance().request(request, responseHandler);
						responseHandler.getResponseData(result);
						
						LogUtil.debug("kpi_dev", "kpi统计上报响应码 = " + result.getCode());
						
						// Only stype 6 acts on the status; for other stypes the code is just
						// logged.
						if (result.getCode() == 200) {
							if (stype == 6) {
								MessagePrefs.getPrefs().setNewUserForKpi(false); // 上传成功才设为false
								httpFailed[0] = false;
							} 
						}
					} catch (Exception e ) {
					}
				}

				// 开关为1或2时走CSCC上报
				if (sendType == 1
						|| sendType == 2) {

					// For stype 6, a CSCC result with no successful HTTP send sets the new-user
					// flag back to true. With send type 1, httpFailed is always still true here.
					final CsccCallback.Listener callback = new CsccCallback.Listener() {
						{
							if (DebugFlags.enabled) System.out.println(Hack.class);
						}

						@Override
						public void onResult(String data) throws RemoteException {
							if (stype == 6
									&& httpFailed[0]) {
								LogUtil.error("cscc_dev", "FmKpiStatics stype6 double send failed, " + "or send cscc only failed");
								MessagePrefs.getPrefs().setNewUserForKpi(true);
							}
						}
					};

					// Uses the same config key and GET query string as the HTTP request, so both
					// channels carry identical parameters.
					CsccEntity csccEntity = new CsccEntity(request.getConfigKey()
							.key, callback, "GET", request.getGetRequestParams(), null,
							false, true);

					ServiceHelper.sendCscc(csccEntity, callback, false);

					// Cleared right after the hand-off to CSCC; the listener above can set it back
					// to true when it runs.
					if (stype == 6) {
						MessagePrefs.getPrefs().setNewUserForKpi(false);
					}
				}
				
			 }
		 }.start();
	}
	
	/**
	 * Each value is fetched only while it is null, so once read it is kept. mid is derived from
	 * the IMEI through StringUtil.toMid.
	 */
	private void loadDeviceInfo() {
		if (imei == null) {
			imei = SystemUtils.getImei();
		}
		if (mid == null) {
			mid = StringUtil.toMid(SystemUtils.getImei());
		}
		if (uuid == null) {
			uuid = CommonSettings.getInstance().getUuid();
		}
		if (platId ==  null) {
			platId = ViewUtils.getPlatformId(context);
		}
		if (cid == null) {
			cid = FmDeviceInfo.getChannelId(context);
		}
		if (model == null) {
			model = FmDeviceInfo.getModel(context);
		}
		if (resolution == null) {
			resolution = FmDeviceInfo.getResolution(context);
		}
		if (apiVersion == null) {
			apiVersion = FmDeviceInfo.getApiVersion(context);
		}
		if (appVersion == null) {
			appVersion = FmDeviceInfo.getAppVersion(context);
		}
	}
	
	public class KpiResult extends FmBaseToggle {
		private int code;
		private String message;

		public KpiResult() {
			if (DebugFlags.enabled) System.out.println(Hack.class);
		}

		public void setMessage(String message) {
			this.message = message;
		}
		
		public void setCode(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
	}
	
	/**
	 * Stores the raw reply body through setContext and turns it into a KpiResult. The two
	 * exception callbacks do nothing.
	 */
	private class KpiResponseHandler extends FmBaseRequest<KpiResult> {
		private byte[] responseBytes;

		private KpiResponseHandler() {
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
			handleResponse((KpiResult) data);
		}
		
		public void setContext(byte[] data) {
			responseBytes = data;
		}
		
		public NetworkTypes.ResponseType getResponseType() {
            return NetworkTypes.ResponseType.BYTES;
        }
		
		public void handleResponse(KpiResult result) {
			// The status code is copied even when no body arrived, so reportKpi's 200 check does
			// not depend on the success flag.
			result.setCode(getStatusCode());
			if (responseBytes != null) {
				result.setSuccess(true);
				String message = null;
				try {
					// UTF-8 is a charset every Java platform must support, so this catch branch is
					// not expected to run.
					message = new String(responseBytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				result.setMessage(message);
			}
		}
	}
	
	private class KpiRequest extends RequestPackage {
		private final LinkedHashMap<String, Object> params;
		
		public KpiRequest(LinkedHashMap<String, Object> map) {
			if (DebugFlags.enabled) System.out.println(Hack.class);
			params = map;
		}
		
		@Override
		public String getUrl() {
			// The endpoint comes from configuration under KPI_REPORT, the same key reportKpi uses
			// to choose the send type.
			return ConfigManager.getInstance().getString(getConfigKey());
		}
		
		public ConfigKey getConfigKey() {
			return FmConfigKeys.KPI_REPORT;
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
	        StringBuilder sb  = null;
	        if (params == null || params.size() < 0) {
	            return "";
	        } else {
	            sb = new StringBuilder();
	        }

	        // Appends each key and value in insertion order, values unencoded through string
	        // conversion, so null becomes "null", then drops the trailing &. For {type=22,
	        // stype=1} the result is ?type=22&stype=1. An empty map leaves only ?, which the
	        // delete removes, giving an empty string.
	        sb.append("?");
	        for (String key : params.keySet()) {
	            sb.append(key).append("=").append(params.get(key)).append("&");
	        }
	        sb.deleteCharAt(sb.length() - 1);
	        
	        return sb.toString();
	    }
	}
	
	/**
	 * Only logs. stype values outside 1 to 7, and stype 5 with a collect other than 1 or 2,
	 * produce no line.
	 */
	private void logKpi(int stype, long listentimes, long validtimes, int playtype, int collect){
		if (stype == 1) {
			LogUtil.debug("kpi_dev", "kpi上报fm启动--参数：stype = " + stype);
		} else if (stype == 2) {
			LogUtil.debug("kpi_dev", "kpi上报fm收听大于10秒的时长--参数：stype = " + stype + "   validtimes = " + validtimes);
		} else if (stype == 3) {
			LogUtil.debug("kpi_dev", "kpi上报fm播放时长--参数：stype = " + stype +"     listentimes = " + listentimes);
		} else if (stype == 4) {
			if (playtype == 1) {
				LogUtil.debug("kpi_dev", "kpi上报fm搜索并结果点击--参数：stype = " + stype +"   playtype = " + playtype);
			} else {
				LogUtil.debug("kpi_dev", "kpi上报fm进入搜索页--参数：stype = " + stype +"   playtype = " + playtype);
			}
		} else if (stype == 5) {
			if (collect == 1) {
				LogUtil.debug("kpi_dev", "kpi上报fm点击收藏电台--参数：stype = " + stype +"    collect = " + collect);
			} else if (collect == 2) {
				LogUtil.debug("kpi_dev", "kpi上报fm取消收藏电台--参数：stype = " + stype +"    collect = " + collect);
			}
		}else if (stype == 6) {
			LogUtil.debug("kpi_dev", "kpi上报fm新安装用户--参数：stype = " + stype );
		} else if (stype == 7) {
			LogUtil.debug("kpi_dev", "kpi上报fm用户激活--参数：stype = " + stype );
		}
	}
}
