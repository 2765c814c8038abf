/* Stand-in for the maker's parsed lyric: lines in time order, each split into word fragments. */
package com.zaltatro.framework.lyric;

public class LyricData {

    public Lyrics lyrics;

    public static class Lyrics {
        /** Start of each line in ms. */
        public final long[] times;
        private final String[][] words;

        public Lyrics(long[] times, String[][] words) {
            this.times = times;
            this.words = words;
        }

        public String[][] getWords() {
            return words;
        }
    }
}
