/*
 * Sends one event log to a fixed HTTP endpoint as a GET query. The query carries device, network,
 * location and timing values. sendLog builds a LogRequest and hands it with a LogResponseHandler
 * to NetworkManager. It then asks the handler to fill a LogResponse from whatever bytes the
 * handler holds. LogRequest is a non-static inner class, so it reads the enclosing sender's
 * context while it builds its query, and a LogSender instance must exist to create one. Any
 * exception in this path is printed and swallowed, so callers never see a failure.
 */
package com.zaltatro.fm.stats;

import android.content.Context;
import android.text.TextUtils;

import com.zaltatro.common.network.NetworkTypes;
import com.zaltatro.common.network.NetworkManager;
import com.zaltatro.common.network.protocol.RequestPackage;
import com.zaltatro.common.network.protocol.ResponseHandler;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.utils.ParamUtil;
import com.zaltatro.common.utils.SystemUtils;
import com.zaltatro.fm.cache.DbPaths;
import com.zaltatro.fm.common.FmBaseRequest;
import com.zaltatro.fm.common.FmBaseToggle;
import com.zaltatro.fm.prefs.MessagePrefs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class LogSender {

    /**
     * Read by LogRequest.getGetRequestParams for the network name, version code, device id,
     * channel, screen size and operator values.
     */
    protected Context context = null;

    public LogSender(Context context) {
        this.context = context;

    }

    /**
     * The url argument is not the request target; it travels as the url query value. costTime goes
     * out as bt, and event goes out as ev without encoding.
     */
    public void sendLog(String url, float costTime, String event) {
        try {
            LogRequest logRequest = new LogRequest(url, costTime, event);
            ResponseHandler logResponseHandler = new LogResponseHandler();
            LogResponse logResponse = new LogResponse();
            NetworkManager.getInstance().request(logRequest, logResponseHandler);
            // getResponseData casts to LogResponse and copies bytes only if the handler's content
            // was set; otherwise logResponse keeps its defaults.
            logResponseHandler.getResponseData(logResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getGetRequestParams replaces the url field with its encoded form, so each call encodes the
     * stored value once more; one call per request keeps it single-encoded.
     */
    public class LogRequest extends RequestPackage {
        private String url;
        private float costTime;
        private String event;

        public LogRequest(String url, float costTime, String event) {
            this.url = url;
            this.costTime = costTime;
            this.event = event;
        }

        @Override
        public String getUrl() {
            return "http://log.radio-stats.example/fm/001";
        }

        @Override
        public String getRequestType() {
            return "GET";
        }

        /**
         * Gathers all values first, percent-encodes the free-text ones, then concatenates them in
         * a fixed key order. A null value that is not encoded is appended by StringBuilder as the
         * text "null".
         */
        @Override
        public String getGetRequestParams() {
            String imei = SystemUtils.getImei();

            String network = NetworkUtils.getNetworkName(context);

            // netType is "W" only when the network name is exactly "wifi"; every other name
            // becomes "M".
            String netType = "M";
            if (network.equals("wifi")) {
                netType = "W";
            }

            int version = DbPaths.getVersionCode(context);

            String mid = DbPaths.getDeviceId(context);

            String channel = DbPaths.getChannel(context);

            int[] screenSize = DbPaths.getScreenSize(context);

            // The f suffix makes the divisor a float, so the quotient keeps fractions: 3221225472
            // bytes gives 3.0 and 1610612736 gives 1.5.
            float totalMemory = DbPaths.getTotalMemory() / (1024 * 1024 * 1024f);

            float storage = DbPaths.getTotalStorage() / (1024 * 1024 * 1024f);

            String mcc = DbPaths.getMcc(context);

            String mnc = DbPaths.getMnc(context);

            String networkName = DbPaths.getNetworkOperatorName(context);

            String model = ParamUtil.format(android.os.Build.MODEL);

            float lat = MessagePrefs.getPrefs().getLatitude();

            float lng = MessagePrefs.getPrefs().getLongitude();

            String loc = MessagePrefs.getPrefs().getLocationAddr();

            String sysver = ParamUtil.format(android.os.Build.VERSION.RELEASE);

            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run. imei, mcc, mnc and event are never encoded.
            try {
                if (mid != null) {
                    // Only mid is trimmed, so leading or trailing spaces are not sent as %20.
                    mid = URLEncoder.encode(mid.trim(), "UTF-8");
                }

                if (channel != null) {
                    channel = URLEncoder.encode(channel, "UTF-8");
                }

                if (model != null) {
                    model = URLEncoder.encode(model, "UTF-8");
                }
                if (sysver != null) {
                    sysver = URLEncoder.encode(sysver, "UTF-8");
                }
                if (networkName != null) {
                    networkName = URLEncoder.encode(networkName, "UTF-8");
                }
                if (url != null)
                    url = URLEncoder.encode(url, "UTF-8");

                if (!TextUtils.isEmpty(loc)) {
                    loc = URLEncoder.encode(loc, "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            StringBuilder sb = new StringBuilder();
            sb.append("?a=").append(channel);
            sb.append("&v=").append(version);
            sb.append("&d=").append(mid);
            sb.append("&p=").append("A");
            sb.append("&i=").append(imei);
            sb.append("&t=").append(netType);

            // The three operator keys are sent together or not at all. The networkName check sees
            // the encoded value, which is empty only if the raw value was.
            if (!TextUtils.isEmpty(mcc) && !TextUtils.isEmpty(mnc)
                    && !TextUtils.isEmpty(networkName)) {
                sb.append("&mcc=").append(mcc);
                sb.append("&mnc=").append(mnc);
                sb.append("&mn=").append(networkName);
            }

            sb.append("&model=").append(model);
            sb.append("&sysver=").append(sysver);
            // getScreenSize must return at least two entries: [0] is sent as resx and [1] as resy.
            sb.append("&resx=").append(screenSize[0]);
            sb.append("&resy=").append(screenSize[1]);
            sb.append("&ram=").append(totalMemory);
            sb.append("&stor=").append(storage);
            // 经纬度
            if (lat != 0f && lng != 0f) {
                // Coordinates go out only when both are nonzero, so a latitude of exactly 0 also
                // drops the longitude.
                sb.append("&lat=").append(lat);
                sb.append("&lng=").append(lng);
            }

            if (!TextUtils.isEmpty(loc)) {
                sb.append("&loc=").append(loc);
            }

            sb.append("&url=").append(url);
            // StringBuilder prints the float in Java's shortest form, e.g. 1.5f becomes "1.5".
            sb.append("&bt=").append(costTime);
            sb.append("&ev=").append(event);

            return sb.toString();
        }

        /**
         * Requests are GET only, so there is no body.
         */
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
     * Asks for the raw bytes. fillResponse marks success only when bytes were stored, decodes them
     * as UTF-8 and logs the body under the "mof" tag. The exception callbacks are empty, so header
     * or content failures leave the response unset.
     */
    private class LogResponseHandler extends FmBaseRequest<LogResponse> {

        @Override
        public NetworkTypes.ResponseType getResponseType() {
            return NetworkTypes.ResponseType.BYTES;
        }

        private byte[] content;

        @SuppressWarnings("unchecked")
        @Override
        public void getResponseData(Object response) {
            // Any argument other than a LogResponse throws ClassCastException, which sendLog
            // catches.
            fillResponse((LogResponse) response);
        }

        /**
         * The only writer of content, which is the single input fillResponse reads.
         */
        public void setContext(byte[] content) {
            this.content = content;
        }

        public void fillResponse(LogResponse logResponse) {
            String body = null;
            if (content != null) {
                logResponse.setSuccess(true);
                try {
                    body = new String(content, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                logResponse.setBody(body);
                LogUtil.debug("mof", "实时统计上报 " + body);
            }
        }

        @Override
        public void onHeaderException(int httpCode, String message, int errorCode,
                                      Header[] headers) {

        }

        @Override
        public void onContentException(int httpCode, String message, int errorCode,
                                       byte[] content) {

        }
    }

    /**
     * Holds the decoded body; the success flag is set through the setSuccess inherited from
     * FmBaseToggle.
     */
    public class LogResponse extends FmBaseToggle {
        public LogResponse() {
        }

        private String body;

        public void setBody(String body) {
            this.body = body;
        }
    }
}
