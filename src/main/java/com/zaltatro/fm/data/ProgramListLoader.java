/*
 * Loads the program list for one location type and prefers a cached copy. loadPrograms first reads
 * cached text keyed by "type_location" and the location type, and parses it on a hit. On a miss it
 * runs a synchronous GET, copies the manager's response info into the result and lets the response
 * handler parse the body. Both paths meet in parseProgramList, which fills a RadioResult with an
 * ordered list and a map by radio id, marks it successful, and writes server text back to the
 * cache.
 */
package com.zaltatro.fm.data;

import android.content.Context;
import android.text.TextUtils;

import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.network.NetworkTypes;
import com.zaltatro.common.network.NetworkManager;
import com.zaltatro.common.utils.StringUtil;
import com.zaltatro.fm.app.FmConfigKeys;
import com.zaltatro.fm.cache.DbPaths;
import com.zaltatro.fm.cache.FileCache;
import com.zaltatro.fm.common.FmBaseApiRequest;
import com.zaltatro.fm.common.FmBaseRequest;
import com.zaltatro.fm.prefs.MessagePrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramListLoader {
    private Context context;
    /**
     * Selects both the cache entry and the type_key path value, so loaders with different types
     * never share data.
     */
    private int     locationType;

    public ProgramListLoader(Context context, int locationType)
    {
        super();
        this.context = context;
        this.locationType = locationType;
    }

    public RadioResult loadPrograms()
    {
        RadioResult result = new RadioResult();
        // Any non-empty cached text counts as a hit even if it later fails to parse, and the
        // network is not tried in that case.
        String text = FileCache.getInstance().readText(System.currentTimeMillis(), "type_location",
                locationType);
        if (!StringUtil.isEmpty(text))
        {
            parseProgramList(text, result, false);
        } else
        {
            // Path segments come out as program_info_list/type/1/type_key/<locationType>; for
            // locationType 3 the last two are "type_key" and "3".
            ArrayList<String>paramList = new ArrayList<String>();
            paramList.add("program_info_list");
            paramList.add("type");
            paramList.add("1");
            paramList.add("type_key");
            paramList.add(String.valueOf(locationType));
            ProgramRequest request = new ProgramRequest(paramList);
            ProgramResponseHandler responseHandler = new ProgramResponseHandler();
            NetworkManager requestManager = NetworkManager.getInstance();
            // Request failures are swallowed, so the handler still runs below. If no body arrived,
            // parsing yields nothing and the result stays unsuccessful.
            try
            {
                requestManager.request(request, responseHandler);
            } catch (Exception e)
            {

            }
            // Read from the shared manager after the call, so it reflects the most recent request
            // that manager made.
            result.response = requestManager.getResponseInfo();
            responseHandler.getResponseData(result);
        }
        return result;
    }

    /**
     * Leaves result untouched unless the text holds a non-empty program_info_list array. Any
     * missing required field or malformed entry throws into the catch below, so a partial list is
     * never stored and success stays false.
     */
    private void parseProgramList(String text, RadioResult result, boolean fromServer)
    {
        if (!StringUtil.isEmpty(text))
        {
            try
            {
                JSONObject jsonObject = new JSONObject(text);
                if (!jsonObject.isNull("program_info_list"))
                {
                    String programInfo = jsonObject.getString("program_info_list");
                    if (!TextUtils.isEmpty(programInfo))
                    {

                        JSONArray programList = new JSONArray(programInfo);
                        int programNum = programList.length();
                        if (programNum > 0)
                        {
                            ArrayList<RadioEntry> list = new ArrayList<RadioEntry>();
                            HashMap<Long, RadioEntry> map = new HashMap<Long, RadioEntry>();
                            for (int i = 0; i < programNum; i++)
                            {
                                // Each entry must have channel_key, channel_name,
                                // channel_image_url, program_key, program_name and listener_count;
                                // hz and program_compere are optional.
                                JSONObject data = (JSONObject) programList.get(i);
                                RadioEntry radio = new RadioEntry();
                                radio.setRadioId(data.getLong("channel_key"));
                                radio.setName(data.getString("channel_name"));
                                if (!data.isNull("hz"))
                                {
                                    String hz = data.getString("hz");
                                    // A literal "null" string is skipped; otherwise only the first
                                    // space-separated token is kept, so "97.4 MHz" becomes "97.4".
                                    if (!hz.equals("null"))
                                        radio.setHz(hz.split(" ")[0]);
                                }
                                radio.setChannelImageUrl(data.getString("channel_image_url"));
                                radio.setProgramKey(data.getLong("program_key"));
                                radio.setProgramName(data.getString("program_name"));
                                radio.setListenerCount(data.getInt("listener_count"));
                                if (!data.isNull("program_compere"))
                                {
                                    radio.setProgramCompere(data.getString("program_compere"));
                                }
                                // A repeated radio id replaces the earlier map entry while the
                                // list keeps both.
                                map.put(radio.getRadioId(), radio);
                                list.add(radio);
                            }
                            // Reorders only when the user's province is known and a short city
                            // name is available; otherwise the server order is kept.
                            if (MessagePrefs.getPrefs().isUserProvinceFetched())
                            {
                                final String cityName = DbPaths.getShortCityName(MessagePrefs.getPrefs()
                                        .getCity());
                                if (!TextUtils.isEmpty(cityName))
                                {
                                    Collections.sort(list, new Comparator()
                                    {

                                        @Override
                                        public int compare(Object lhs, Object rhs)
                                        {
                                            return compareEntries((RadioEntry) lhs,
                                                    (RadioEntry) rhs);
                                        }

                                        public int compareEntries(RadioEntry lhs, RadioEntry rhs)
                                        {
                                            // indexOf returns -1 when the city name is absent, so
                                            // entries sort by descending match position and names
                                            // without a match go last. For example, idx1 = 2 and
                                            // idx2 = -1 returns -1, which places lhs first.
                                            int idx1 = lhs.getProgramName().indexOf(cityName);
                                            int idx2 = rhs.getProgramName().indexOf(cityName);
                                            return idx1 < idx2 ? 1 : idx1 > idx2 ? -1 : 0;
                                        }

                                    });
                                }
                            }
                            result.setSuccess(true);
                            result.setRadios(list);
                            result.setRadioMap(map);
                            // Only text from the server is cached; a cache hit is not written back.
                            if (fromServer)
                                FileCache.getInstance().writeText(text, System.currentTimeMillis(),
                                        "type_location", locationType);
                        }
                    }
                }
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Parses the stored body on demand. getResponseData casts its argument to RadioResult, so
     * callers must pass one.
     */
    private class ProgramResponseHandler extends // 接受响应
            FmBaseRequest<RadioResult> {
        private byte[] content;

        @Override
        public void getResponseData(Object data)
        {
            handleResult((RadioResult) data);
        }

        public void setContext(byte[] content)
        {
            this.content = content;
        }

        public void handleResult(RadioResult result)
        {
            try
            {
                // When content is null, new String throws. The catch then passes an empty string,
                // which parseProgramList ignores, so the result stays unsuccessful.
                parseProgramList(new String(content), result, true);
            } catch (Exception e)
            {
                e.printStackTrace();
                parseProgramList("", result, true);
            }
        }

        @Override
        public NetworkTypes.ResponseType getResponseType()
        {
            return NetworkTypes.ResponseType.BYTES;
        }

        @Override
        public void onHeaderException(int httpCode, String message, int errorCode, Header[] headers)
        {

        }

        @Override
        public void onContentException(int httpCode, String message, int errorCode, byte[] content)
        {

        }

    }

    /**
     * The endpoint comes from the PROGRAM_LIST config key, and all parameters travel as path
     * segments of a GET with no body.
     */
    private class ProgramRequest extends FmBaseApiRequest {
        public ProgramRequest(ArrayList<String> paramList) {
            super();
            setPathSegments(paramList);
        }

        @Override
        public ConfigKey getConfigKey() {
            return FmConfigKeys.PROGRAM_LIST;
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
}
