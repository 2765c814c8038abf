/* Stand-in for the host's base response handler (status handling as in ResponseHandler). */
package com.zaltatro.common.network.protocol;

public abstract class BaseResponsePackage<T> implements ResponseHandler<T> {
}
