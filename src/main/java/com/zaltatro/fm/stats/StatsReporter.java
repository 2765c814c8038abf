/*
 * Reports playback monitoring events with a signed GET query, sending each report on a new thread.
 * A lazily created singleton caches device identifiers and a hashed signing key when it is
 * constructed. report logs the event on the caller's thread. On its worker thread it then builds
 * ordered parameters, signs a subset of them and sends the request. Depending on
 * CsccHelper.getSendType for the request's config key, the request goes through NetworkManager,
 * through ServiceHelper.sendCscc, or both. The target URL is read from ConfigManager each time a
 * request asks for it.
 */
package com.zaltatro.fm.stats;

import android.content.Context;

import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.module.fm.FmDeviceInfo;
import com.zaltatro.common.network.NetworkTypes;
import com.zaltatro.common.network.NetworkManager;
import com.zaltatro.common.network.protocol.RequestPackage;
import com.zaltatro.common.network.protocol.ResponseHandler;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.settings.CommonSettings;
import com.zaltatro.common.statistics.cscc.CsccHelper;
import com.zaltatro.common.statistics.cscc.entity.CsccEntity;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.common.utils.MD5Util;
import com.zaltatro.common.utils.StringUtil;
import com.zaltatro.common.utils.SystemUtils;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.fm.app.FmConfigKeys;
import com.zaltatro.fm.common.FmBaseRequest;
import com.zaltatro.fm.common.FmBaseToggle;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class StatsReporter {

    /**
     * Created by the first getInstance call; later calls ignore their context argument and return
     * this same object.
     */
    private static StatsReporter instance = null;
    protected Context context = null;

    private String imei = null;

    private String mid = null;

    private String uuid = null;

    /**
     * MD5 of a fixed string, placed first in every signature.
     */
    private String md5Key = null;
    
    String version = null;

    private String os = null;
    
    private int netType = -1;

    /**
     * The context passed on the first call is the one every later report uses.
     */
    public static StatsReporter getInstance(Context context) {
        if (instance == null)
            instance = new StatsReporter(context);
        return instance;
    }

    private StatsReporter(Context context) {
        this.context = context;

        // Computed before initFields, so the md5Key null check there finds it already set.
        md5Key = new MD5Util().getMd5("SIGN_KEY_PLACEHOLDER");
        
        initFields();
    }

    /**
     * Returns at once. Network work runs on a new thread per call, so concurrent reports run
     * independently and in no fixed order.
     */
    public void report(final int type, final int state, final int buffer, final int para) {
    	
    	// Runs on the caller's thread before the worker starts, so the debug line appears even if
    	// sending later fails.
    	logEvent(type, state, buffer, para);
    	
        Thread reportThread = new Thread() {

            @Override
            public void run() {
            	// This runs on the worker thread; each report keeps its own value, so concurrent
            	// reports sign and send their own network type.
            	int netType = FmDeviceInfo.getNetType(context);
                // Only type, os, netType, version and state are signed, in this order after
                // md5Key. For example, type 100201, os "x", net 1, version "v" and state 1 give
                // md5Key+"100201x1v1". Buffer, para, Imei, mid and uuid are not covered, and any
                // reordering changes the hash.
                String sign = md5Key + type + os+netType + version + state;
                String md5Sign = new MD5Util().getMd5(sign);
                // LinkedHashMap keeps insertion order, so the query lists keys in the order they
                // are put here.
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("type", type);
                params.put("state", state);
                params.put("ver", version);
                params.put("net", netType);
                params.put("os", os);
                // Any other buffer value, such as 2 or -1, leaves the Buffer key out of the query.
                if (buffer == 0 || buffer == 1) {
                    params.put("Buffer", buffer);
                }
                params.put("para", para);
                params.put("Imei", imei);
                params.put("kgsign", md5Sign);
                params.put("mid", mid);
                params.put("uuid", uuid);
                ReportRequest reportRequest = new ReportRequest(params);
                ResponseHandler reportResponseHandler = new ReportResponseHandler();
                ReportResponse reportResponse = new ReportResponse();
                ConfigKey configKey = reportRequest.getConfigKey();
                // sendType 0 sends through NetworkManager only, 1 through cscc only, and 2 through
                // both; any other value sends nothing.
                int sendType = CsccHelper.getSendType(configKey);
                //cc通道上报
                if(sendType == 0 || sendType == 2){
                    try {
                		NetworkManager.getInstance().request(reportRequest, reportResponseHandler);
                        reportResponseHandler.getResponseData(reportResponse);
                        LogUtil.debug("statlog", "实时监控统计上报响应码 = " + reportResponse.getResponseCode());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                	
                //cscc平台上报
                if(sendType == 1 || sendType == 2){
                	// getGetRequestParams rebuilds the same string from params on each call, so
                	// the cscc entity gets the same query as the direct request.
                	CsccEntity csccEntity = new CsccEntity(reportRequest.getConfigKey().key,null,"GET",reportRequest.getGetRequestParams(),null,false,true);
                    ServiceHelper.sendCscc(csccEntity,null,false);
                }
            }
        };
        reportThread.start();
    }

    /**
     * Each field is filled only while null. mid is derived from a fresh IMEI read through
     * StringUtil.toMid, while imei caches the raw value.
     */
    private void initFields() {
        if (version == null)
        	version = FmDeviceInfo.getAppVersion(context);

        if (os == null)
            os = ViewUtils.getOsVersion(context);
        if (imei == null)
            imei = SystemUtils.getImei();
        if (mid == null) {
            mid = StringUtil.toMid(SystemUtils.getImei());
        }
        if (uuid == null) {
            uuid = CommonSettings.getInstance().getUuid();
        }
        if (md5Key == null)
            md5Key = new MD5Util().getMd5("SIGN_KEY_PLACEHOLDER");
    }

    private class ReportRequest extends RequestPackage {

        private final LinkedHashMap<String, Object> params;

        public ReportRequest(LinkedHashMap<String, Object> params) {
            this.params = params;
        }

        /**
         * The URL is looked up at request time, so a changed STAT_REPORT config value applies to
         * the next report.
         */
        @Override
        public String getUrl() {
        	// 通过配置项获取域名
            return ConfigManager.getInstance().getString(getConfigKey());
        }

        public ConfigKey getConfigKey() {
            return FmConfigKeys.STAT_REPORT;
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

        /**
         * Builds "?k=v&k=v" with no URL encoding; values pass through StringBuilder, so a null
         * prints as "null". For example, {type=100201, state=1} gives "?type=100201&state=1". A
         * null map gives "".
         */
        public String getGetRequestParams() {
            String paramStr = "";
            if (params != null && params.size() >= 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("?");
                for (String key : params.keySet()) {
                    sb.append(key).append("=").append(params.get(key)).append("&");
                }
                // Drops the trailing '&'. With an empty map it drops the lone '?', so the result
                // is "".
                sb.deleteCharAt(sb.length() - 1);
                paramStr = sb.toString();
            }
            return paramStr;
        }

    }

    /**
     * Debug output only. Combinations not listed print nothing, e.g. type 100202 with buffer 2, or
     * an unknown type. Both states of 100203 print the same text.
     */
    private void logEvent(int type ,int state,int buffer,int para){
    	String tagLog = "statlog";
		if(type == 100201){
			if(state == 0)
				LogUtil.debug(tagLog,"实时监控统计上报-电台播放失败----参数：type = " + type + "   state = " + state);
			else if(state == 1)
				LogUtil.debug(tagLog,"实时监控统计上报-电台播放成功----参数：type = " + type + "   state = " + state);
		}else if(type == 100202){
			if(state == 0){
				if(buffer == 0)
					LogUtil.debug(tagLog,"实时监控统计上报-播放缓冲失败-首次缓冲-缓冲时长 ----参数：type = " + type + "   state = " + state + "   buffer = " + buffer + "   para = " + para);
				else if(buffer == 1)
					LogUtil.debug(tagLog,"实时监控统计上报-播放缓冲失败-二次缓冲-缓冲时长 ----参数：type = " + type + "   state = " + state + "   buffer = " + buffer + "   para = " + para);
			}else if(state == 1){
				if(buffer == 0)
					LogUtil.debug(tagLog,"实时监控统计上报-播放缓冲成功-首次缓冲-缓冲时长 ----参数：type = " + type + "   state = " + state + "   buffer = " + buffer + "   para = " + para);
				else if(buffer == 1)
					LogUtil.debug(tagLog,"实时监控统计上报-播放缓冲成功-二次缓冲-缓冲时长 ----参数：type = " + type + "   state = " + state + "   buffer = " + buffer + "   para = " + para);
			}
		}else if(type == 100203){
			if(state == 0)
				LogUtil.debug(tagLog,"实时监控统计上报-播放次数----参数：type = " + type + "   state = " + state);
			else if(state == 1)
				LogUtil.debug(tagLog,"实时监控统计上报-播放次数----参数：type = " + type + "   state = " + state);
		}
	}

    /**
     * Copies the HTTP status code into the response. It decodes the body only when bytes were
     * stored, and its exception callbacks are empty.
     */
    private class ReportResponseHandler extends FmBaseRequest<ReportResponse> {

        @Override
        public NetworkTypes.ResponseType getResponseType() {
            return NetworkTypes.ResponseType.BYTES;
        }

        private byte[] content;

        @SuppressWarnings("unchecked")
        @Override
        public void getResponseData(Object response) {
        	// A non-ReportResponse argument throws ClassCastException, which the worker's catch
        	// prints.
        	fillResponse((ReportResponse)response);
        }
        
        public void setContext(byte[] content) {
            this.content = content;
        }

        /**
         * The status code is always copied. The body and the success flag are set only when
         * content bytes were delivered.
         */
        public void fillResponse(ReportResponse reportResponse) {
            String body = null;
            reportResponse.setResponseCode(getStatusCode());
            if (content != null) {
                reportResponse.setSuccess(true);
                try {
                    body = new String(content, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                reportResponse.setBody(body);
            }
        }

        @Override
        public void onHeaderException(int httpCode, String message, int errorCode, Header[] headers) {

        }

        @Override
        public void onContentException(int httpCode, String message, int errorCode, byte[] content) {

        }
    }

    /**
     * responseCode stays 0 until fillResponse runs. getResponseCode feeds the debug log after a
     * direct send.
     */
    public class ReportResponse extends FmBaseToggle {
        public ReportResponse() {
        }

        /**
		 * 返回码
		 */
        private int responseCode;
        
        private String body;

        public void setBody(String body) {
            this.body = body;
        }

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }
		
        public int getResponseCode() {
			return responseCode;
		}


    }

}
