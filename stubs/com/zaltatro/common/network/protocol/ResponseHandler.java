/* Stand-in for the host's response handler: the client hands it the status, then the body or an exception callback. */
package com.zaltatro.common.network.protocol;

import com.zaltatro.common.network.NetworkTypes;

import org.apache.http.Header;

public interface ResponseHandler<T> {
    /** The body; null when it was empty. */
    void setContext(byte[] body);

    /** Called by the module itself, after the request, to fill its result object. */
    void getResponseData(Object result);

    void onHeaderException(int httpCode, String message, int errorCode, Header[] headers);

    void onContentException(int httpCode, String message, int errorCode, byte[] content);

    NetworkTypes.ResponseType getResponseType();

    /** Whether the body is wanted; a refused status ends in onHeaderException. */
    default boolean handleStatusCode(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }
}
