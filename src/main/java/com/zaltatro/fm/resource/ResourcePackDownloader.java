/*
 * Downloads the resource zip in the background and keeps it only if its MD5 matches the server's
 * value. startDownload runs download on a new thread. The request sends the stored source version
 * as If-None-Match along with session and API key headers, and NetworkManager hands the reply to
 * DownloadListener. saveContent relies on parseHeaders having recorded the checksum, entity tag
 * and session key. It writes the body to the same zip path ResourceDbInstaller reads, and on a
 * match stores the entity tag as the new source version.
 */
package com.zaltatro.fm.resource;

import android.content.Context;
import android.text.TextUtils;

import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.network.NetworkManager;
import com.zaltatro.common.network.transfer.ContentReceiver;
import com.zaltatro.common.network.transfer.ResponseChecker;
import com.zaltatro.common.network.transfer.TransferProgress;
import com.zaltatro.common.utils.ExtFile;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.common.utils.MD5Util;
import com.zaltatro.fm.app.FmConfigKeys;
import com.zaltatro.fm.utils.ApiKeyUtil;
import com.zaltatro.fm.cache.DbPaths;
import com.zaltatro.fm.common.FmBaseApiRequest;
import com.zaltatro.fm.prefs.MessagePrefs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class ResourcePackDownloader {
    private Context context;

    public ResourcePackDownloader(Context context)
    {
        super();
        this.context = context;
    }

    public void startDownload()
    {
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                download();
            }
        }).start();
    }

    /**
     * Runs synchronously on the calling thread, and any failure is only logged, so callers get no
     * signal.
     */
    public void download()
    {
        ResourceRequest request = new ResourceRequest();
        try
        {
            NetworkManager.getInstance().requestStream(request, new DownloadListener());
        } catch (Exception e)
        {
            LogUtil.debug("fmres", "资源包下载失败");
        }
    }

    private class ResourceRequest extends FmBaseApiRequest {

        private ResourceRequest() {
            super();
        }

        @Override
        public Header[] getHttpHeaders() {
            List<Header> list = new ArrayList<Header>();
            // Sends the last saved entity tag so the server can decline to resend an unchanged
            // pack.
            NameValueHeader header = new NameValueHeader("If-None-Match",
                    MessagePrefs.getPrefs().getSourceVersion());
            list.add(header);
            // The session key header is left out while no key is stored.
            if (!TextUtils.isEmpty(MessagePrefs.getPrefs().getSessionKey()))
            {
                header = new NameValueHeader("X-Session-Key", MessagePrefs.getPrefs().getSessionKey());
                list.add(header);
            }
            header = new NameValueHeader("X-User-Key","");
            list.add(header);
            header = new NameValueHeader("X-API-Key", ApiKeyUtil.getApiKey(KGCommonApplication.getContext()));
            list.add(header);
            return list.toArray(new Header[list.size()]);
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
            return FmConfigKeys.RESOURCE_PACK;
        }
    }

    class DownloadListener implements ContentReceiver, ResponseChecker {
        private String filePath;
        /**
         * These fields are filled from response headers and keep their initial values when a
         * header is absent.
         */
        long fileSize = 0;
        String md5 = "";
        String etag = "";
        String sessionKey = "";
        private FileOutputStream outputStream;

        /**
         * Every status and status message is accepted, so nothing is rejected by this listener
         * itself.
         */
        @Override
        public boolean shouldAccept(String statusMessage)
        {
            return true;
        }

        @Override
        public boolean parseHeaders(Header[] headers)
        {
            // Header names are matched exactly and case-sensitively. A non-numeric Content-Length
            // makes parseLong throw out of this method.
            for (Header header : headers)
            {
                if ("Content-Length".equals(header.getName())) {
                    fileSize = Long.parseLong(header.getValue());
                    LogUtil.debug("fmres", "fileSize " + fileSize);
                } else if ("Content-MD5".equals(header.getName())) {
                    md5 = header.getValue();
                    LogUtil.debug("fmres", "md5 " + md5);
                } else if ("Etag".equals(header.getName())) {
                    etag = header.getValue();
                    LogUtil.debug("fmres", "tag " + etag);
                } else if ("Set-Session-Key".equals(header.getName())) {
                    sessionKey = header.getValue();
                    LogUtil.debug("fmres", "sessionKey received");
                }
            }
            return true;
        }

        @Override
        public boolean acceptStatus(int statusCode)
        {
            return true;
        }

        @Override
        public void saveContent(InputStream inputStream, long fileSize, TransferProgress progress) throws Exception
        {
            // The fileSize logged here is the parameter, which shadows the field read from
            // Content-Length.
            LogUtil.debug("fmres", "资源包下载中 fileSize " + fileSize);
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            int readSize = 0;
            // Stores the session key from the headers before writing, even when the body later
            // fails the checksum.
            MessagePrefs.getPrefs().setSessionKey(sessionKey);
            filePath = DbPaths.getZipPath(context);
            FileUtil.createFile(filePath, 1);
            byte[] b = new byte[8192];
            while ((readSize = bis.read(b)) != -1)
            {
                try
                {
                    // The output file is opened lazily on the first chunk, creating missing parent
                    // directories. Errors while opening or writing a chunk are dropped and reading
                    // continues.
                    if (outputStream == null)
                    {
                        File file = new ExtFile(filePath);
                        if (!file.exists())
                        {
                            File parentFile = file.getParentFile();
                            if (!parentFile.exists())
                                parentFile.mkdirs();
                            file.createNewFile();
                        }
                        outputStream = new FileOutputStream(file);
                    }
                    outputStream.write(b, 0, readSize);
                } catch (Exception e)
                {
                }
            }
            try
            {
                if (outputStream != null)
                {
                    outputStream.close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }

            String calMd5 = new MD5Util().getMd5(new ExtFile(filePath));
            // Compares with exact string equality against the Content-MD5 value. A mismatch
            // deletes the zip so the installer never finds it, and only a match updates the source
            // version sent as If-None-Match next time.
            if (!md5.equals(calMd5))
            {
                FileUtil.delete(filePath);
            } else
            {
                LogUtil.debug("fmres", "资源包下载成功");
                MessagePrefs.getPrefs().setSourceVersion(etag);
            }
        }

    }
}
