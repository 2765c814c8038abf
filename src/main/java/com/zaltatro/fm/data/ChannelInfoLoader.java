/*
 * Fetches raw information for one channel as text. fetchChannelInfo puts the channel key into a
 * one-segment path and builds a GET request whose endpoint comes from the CHANNEL_INFO config key.
 * It runs the request synchronously through the shared NetworkManager, then decodes whatever bytes
 * the response handler holds into a String.
 */
package com.zaltatro.fm.data;

import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.network.NetworkTypes;
import com.zaltatro.common.network.NetworkManager;
import com.zaltatro.fm.app.FmConfigKeys;
import com.zaltatro.fm.common.FmBaseApiRequest;
import com.zaltatro.fm.common.FmBaseRequest;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class ChannelInfoLoader {
    public ChannelInfoLoader()
    {
        super();

    }

    /**
     * Blocks the calling thread until NetworkManager.request returns, and rethrows any exception
     * from the request or from decoding unchanged. The bytes are decoded with the platform default
     * charset.
     */
    public String fetchChannelInfo(long channelKey) throws Exception
    {
        ArrayList<String> paramList = new ArrayList<String>();
        paramList.add(String.valueOf(channelKey));
        ChannelInfoRequest request = new ChannelInfoRequest(paramList);
        ChannelInfoResponseHandler responseHandler = new ChannelInfoResponseHandler();
        try
        {
            NetworkManager.getInstance().request(request, responseHandler);
            return new String(responseHandler.getContent());
        } catch (Exception e)
        {
            throw e;
        }

    }

    /**
     * Holds the response bytes. getResponseData and both exception callbacks do nothing, so header
     * or content errors leave content as it was.
     */
    class ChannelInfoResponseHandler extends FmBaseRequest<Object>
    {
        /**
         * Stays null until setContext stores a body.
         */
        private byte[] content;

        public void setContext(byte[] content)
        {
            this.content = content;
        }

        @Override
        public void getResponseData(Object data)
        {
        }

        public byte[] getContent()
        {
            return content;
        }

        @Override
        public void onHeaderException(int httpCode, String message, int errorCode, Header[] headers)
        {
        }

        @Override
        public void onContentException(int httpCode, String message, int errorCode, byte[] content)
        {
        }

        @Override
        public NetworkTypes.ResponseType getResponseType()
        {
            // Asks for the body as raw bytes rather than parsed data.
            return NetworkTypes.ResponseType.BYTES;
        }

    }

    private class ChannelInfoRequest extends FmBaseApiRequest {
        public ChannelInfoRequest(ArrayList<String> paramList) {
            super();
            setPathSegments(paramList);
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
            return FmConfigKeys.CHANNEL_INFO;
        }
    }
}
