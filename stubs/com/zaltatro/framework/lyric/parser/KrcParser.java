/*
 * Stand-in for the maker's KRC parser. No decoder for the maker's packed format: it reads the
 * plain text the FM server replacement serves, LRC lines or KRC-style lines
 * "[startMs,durationMs]<offset,duration,0>word<offset,duration,0>word".
 */
package com.zaltatro.framework.lyric.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KrcParser extends LrcParser {

    private static final Pattern KRC_TIME = Pattern.compile("(\\d+),(\\d+)");
    private static final Pattern WORD_MARK = Pattern.compile("<\\d+,\\d+,\\d+>");

    @Override
    protected long parseTime(String tag) {
        Matcher m = KRC_TIME.matcher(tag.trim());
        return m.matches() ? Long.parseLong(m.group(1)) : super.parseTime(tag);
    }

    @Override
    protected String[] splitWords(String text) {
        List<String> words = new ArrayList<String>();
        for (String w : WORD_MARK.split(text)) {
            if (w.length() > 0) words.add(w);
        }
        return words.isEmpty() ? new String[] { text } : words.toArray(new String[0]);
    }
}
