/*
 * Runs one radio search over the network and turns the JSON reply into RadioEntry objects. search
 * normalizes and URL-encodes the key, with "=" appended, as the only path segment of a GET request
 * whose URL comes from a configuration key, and sends it through NetworkManager.
 * SearchResponseHandler then parses the bytes handed to setContext into the requester's single
 * SearchResult. Status 1 marks a result with programs, status stays 0 when the reply could not be
 * parsed, and null is returned only when the request call threw. A second search on the same
 * instance adds to the same programs list.
 */
package com.zaltatro.fm.search.v8;

import android.content.Context;
import android.text.TextUtils;

import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.network.NetworkManager;
import com.zaltatro.common.network.NetworkTypes;
import com.zaltatro.common.network.protocol.ResponseHandler;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.common.utils.StringUtil;
import com.zaltatro.fm.app.FmConfigKeys;
import com.zaltatro.fm.common.FmBaseApiRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioSearchRequester {
    private Context context;
    /**
     * Filled in place by parseSearchResult and returned by search.
     */
    private SearchResult result;
    public RadioSearchRequester(Context context) {
        result = new SearchResult();
        this.context = context;
    }

    /**
     * GET request with no body. The URL is resolved from FmConfigKeys.RADIO_SEARCH_URL, and search
     * supplies the path segment.
     */
    class RadioSearchRequest extends FmBaseApiRequest {

        @Override
        public ConfigKey getConfigKey() {
            return FmConfigKeys.RADIO_SEARCH_URL;
        }

        public String getRequestModuleName() {
            return "RadioSearchFMProtocol";
        }

        @Override
        public String getRequestType() {
            return "GET";
        }
        
        @Override
        public HttpEntity getPostRequestEntity() {
            return null;
        }
    }

    class SearchResponseHandler implements ResponseHandler<SearchResult> {
        private String response;
        @Override
        public void setContext(byte[] data) {
            // Empty or null data leaves response null. The JSONObject constructor then throws, the
            // exception is caught, and the result keeps status 0.
            if ((data != null) && (data.length > 0))
            try {
                // UTF-8 support is guaranteed on every Java platform, so this catch is not
                // expected to run.
                response = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Only status 1 fills the result; any other status leaves it untouched. Programs lacking
         * any of the five required keys are skipped, and a JSON error partway keeps the entries
         * already added.
         */
        public void parseSearchResult(SearchResult result) {
            LogUtil.debug("hzl log 接收到的电台搜索结果-FM:" + response);
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(response);
                int status = jsonObject.optInt("status");
                if (status == 1) {
                    result.errorCode = jsonObject.optInt("error_code");
                    result.status = status;
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONArray programs = data.getJSONArray("program_list");
                    int size = programs.length();
                    JSONObject program = null;
                    for (int i = 0; i < size; i++) {
                        program = programs.getJSONObject(i);
                        if (program.has("channel_key") && program.has("channel_name") && program.has("channel_image_url")
                                && program.has("program_key") && program.has("program_name")) {
                            //有效数据
                            RadioEntry entry = new RadioEntry();
                            entry.setRadioId(program.optLong("channel_key"));
                            entry.setName(program.optString("channel_name"));
                            // A missing, empty or literal "null" channel_hz leaves hz unset.
                            // Otherwise only the text before the first space is kept; for example,
                            // "97.4 MHz" gives "97.4".
                            if (!program.isNull("channel_hz")) {
                                String channel_hz = program.getString("channel_hz");
                                if (TextUtils.isEmpty(channel_hz) || channel_hz.equals("null")) {

                                } else {
                                    String[] hz = channel_hz.split(" ");
                                    entry.setHz(hz[0]);
                                }
                            }
                            entry.setChannelImageUrl(program.optString("channel_image_url"));
                            entry.setProgramKey(program.optLong("program_key"));
                            entry.setProgramName(program.optString("program_name"));
                            // optInt gives 0 when listener_count is absent.
                            entry.setListenerCount(program.optInt("listener_count"));
                            
                            result.programs.add(entry);
                        }
                    }
                } 
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public NetworkTypes.ResponseType getResponseType() {
            return NetworkTypes.ResponseType.STRING;
        }

        @Override
        public void getResponseData(Object entity) {
            parseSearchResult((SearchResult) entity);
            
        }

        /**
         * Errors reported here are ignored; search still parses whatever setContext stored.
         */
        @Override
        public void onHeaderException(int statusCode, String errorMsg,
                int exceptionType, Header[] headers) {
        }

        @Override
        public void onContentException(int statusCode, String errorMsg,
                int exceptionType, byte[] content) {
        }
    }

    /**
     * For example, "abc" is sent as "abc%3D" after normalizing. If encoding fails, the segment
     * list stays empty and the request goes out without a keyword.
     */
    public SearchResult search(String searchKey) {
        RadioSearchRequest request = new RadioSearchRequest();
        ArrayList<String> stringList = new ArrayList<String>(1);
        try {
            String name = StringUtil.normalize(searchKey);
            String searchKeyWord = URLEncoder.encode(name + "=", "utf-8");
            stringList.add(searchKeyWord);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        request.setPathSegments(stringList);
        SearchResponseHandler responseHandler = new SearchResponseHandler();
        try {
            // Parsing follows as soon as request returns, using the response setContext stored by
            // then.
            NetworkManager.getInstance().request(request, responseHandler);
            responseHandler.getResponseData(result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public class SearchResult {
        public ArrayList<RadioEntry> programs;
        public int status;
        public int errorCode;
        public SearchResult() {
            programs = new ArrayList<RadioEntry>(); 
        }
    }
}
