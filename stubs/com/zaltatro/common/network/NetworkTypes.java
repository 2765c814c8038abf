/* Stand-in for the host's HTTP client constants: how a handler wants the body (both arrive as bytes through setContext). */
package com.zaltatro.common.network;

public class NetworkTypes {
    public enum ResponseType { BYTES, STRING }
}
