/*
 * Supplies API requests with a URL path built from segments and the HTTP headers sent with each
 * request. Subclasses set pathSegments through setPathSegments before buildPath is called, because
 * buildPath joins whatever list is stored at that moment. getHttpHeaders reads the stored session
 * key and the API key from the application context on every call. The headers therefore reflect
 * current preferences, not values captured at construction.
 */
package com.zaltatro.fm.common;

import android.text.TextUtils;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.network.protocol.RequestPackage;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.utils.ApiKeyUtil;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.ParseException;

public abstract class FmBaseApiRequest extends RequestPackage {

    /**
     * Segments joined by buildPath; a null list gives an empty path.
     */
    protected ArrayList<String> pathSegments;
    
    public FmBaseApiRequest() {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    public String getGetRequestParams() {
        return "";
    }
    
    /**
     * Puts a slash before each segment, so ["radio", "42"] gives "/radio/42" and an empty list
     * gives "".
     */
    public String buildPath() {
        if (pathSegments == null || pathSegments.size() < 0) return "";
        
        StringBuilder sb = new StringBuilder();
        for(String s : pathSegments) {
            sb.append("/").append(s);
        }
        return sb.toString();
    }

    public void setPathSegments(ArrayList<String> pathSegments) {
        this.pathSegments = pathSegments;
    }
    
    public Header[] getHttpHeaders() {
        ArrayList<Header> headers = new ArrayList<Header>();
        

        // The session header is added only when a non-empty key is stored, so requests made before
        // a session exists carry only the user and API key headers.
        if (!TextUtils.isEmpty(MessagePrefs.getPrefs().getSessionKey())) {
            headers.add(new NameValueHeader("X-Session-Key", MessagePrefs.getPrefs().getSessionKey()));
        }
        
        headers.add(new NameValueHeader("X-User-Key", ""));
        headers.add(new NameValueHeader("X-API-Key", ApiKeyUtil.getApiKey(KGCommonApplication.getContext())));
        
        return headers.toArray(new Header[headers.size()]);
    }
    
    /**
     * Minimal Header that holds a fixed name and value given at construction; getName and getValue
     * return them unchanged.
     */
    public class NameValueHeader implements Header {

        private String name;
        private String value;
        
        public NameValueHeader(String name, String value) {
            super();
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
            this.name = name;
            this.value = value;
        }

        @Override
        public HeaderElement[] getElements() throws ParseException {
            return null;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    };
}
