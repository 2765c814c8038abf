/* Stand-in for the maker's LRC parser: "[mm:ss.xx]text" lines (several time tags per line allowed; other tags skipped). */
package com.zaltatro.framework.lyric.parser;

import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.framework.lyric.LyricData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LrcParser {

    private static final Pattern TAG = Pattern.compile("^\\[([^\\]]*)\\]");
    private static final Pattern LRC_TIME = Pattern.compile("(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?");

    /** The lyric in the file, or null when it cannot be read or holds no timed line. */
    public LyricData parse(String path) {
        byte[] data = FileUtil.readBytes(path);
        if (data == null) {
            return null;
        }
        String text = new String(data, java.nio.charset.Charset.forName("UTF-8")).replace("\uFEFF", "");
        List<Object[]> lines = new ArrayList<Object[]>();
        for (String line : text.split("\r?\n")) {
            List<Long> times = new ArrayList<Long>();
            Matcher m = TAG.matcher(line);
            while (m.find()) {
                long t = parseTime(m.group(1));
                if (t >= 0) times.add(t);
                line = line.substring(m.end());
                m = TAG.matcher(line);
            }
            for (Long t : times) {
                lines.add(new Object[] { t, splitWords(line.trim()) });
            }
        }
        if (lines.isEmpty()) {
            return null;
        }
        Collections.sort(lines, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return ((Long) a[0]).compareTo((Long) b[0]);
            }
        });
        long[] times = new long[lines.size()];
        String[][] words = new String[lines.size()][];
        for (int i = 0; i < times.length; i++) {
            times[i] = (Long) lines.get(i)[0];
            words[i] = (String[]) lines.get(i)[1];
        }
        LyricData result = new LyricData();
        result.lyrics = new LyricData.Lyrics(times, words);
        return result;
    }

    /** The tag's time in ms, or -1 when the tag is not a time (e.g. [ti:...]). */
    protected long parseTime(String tag) {
        Matcher m = LRC_TIME.matcher(tag.trim());
        if (!m.matches()) {
            return -1;
        }
        String frac = m.group(3) == null ? "0" : m.group(3);
        long ms = Long.parseLong(frac) * (frac.length() == 1 ? 100 : frac.length() == 2 ? 10 : 1);
        return (Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 1000 + ms;
    }

    protected String[] splitWords(String text) {
        return new String[] { text };
    }
}
