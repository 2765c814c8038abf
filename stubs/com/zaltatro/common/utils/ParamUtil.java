/* Stand-in for the host's request-parameter cleaner (also called StringFilter.filter). */
package com.zaltatro.common.utils;

public class ParamUtil {

    /** The value trimmed, with white space and the query delimiters & = ? # each made "_"; null gives "". */
    public static String format(String value) {
        return value == null ? "" : value.trim().replaceAll("[\\s&=?#]", "_");
    }
}
