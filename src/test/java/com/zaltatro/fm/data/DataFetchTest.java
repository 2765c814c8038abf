/*
 * Runs each fetcher and loader against the local FM server, which serves the stations of
 * fm-data.json, and checks the keys, fields and request paths that come back. Programme lists by
 * location or category are cached per day in files that FileCache names from the current time, the
 * list name and the op. The tests first delete today's file with uncached, so the first load goes
 * to the server and a second load can be shown to send nothing. Other tests cover empty answers,
 * and what each fetcher does once the fm.server property points at a closed port: fail, return
 * null, throw IOException or fall back to the cached day.
 */
package com.zaltatro.fm.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.fm.FmTestBase;
import com.zaltatro.fm.cache.FileCache;
import com.zaltatro.fm.play.playback.LyricDownloader;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.search.v8.RadioSearchRequester;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fmserver.FmServer;

/** The module's fetchers against the FM server replacement (stations of fm-data.json). */
@RunWith(RobolectricTestRunner.class)
public class DataFetchTest extends FmTestBase {

    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    private static String keys(List<RadioEntry> radios) {
        StringBuilder sb = new StringBuilder();
        // Joins the keys with commas and puts no separator before the first, so keys 2001 and 2002
        // give "2001,2002" and an empty list gives "".
        for (RadioEntry r : radios) sb.append(sb.length() > 0 ? "," : "").append(r.getRadioId());
        return sb.toString();
    }

    /** Removes today's cache file of the name and op, so the fetcher asks the server. */
    private static File uncached(String name, int op) {
        // buildPath is given the current time, so the file is today's. Deleting a file that is not
        // there just returns false and is harmless.
        File f = new File(FileCache.getInstance().buildPath(System.currentTimeMillis(), name, op));
        f.delete();
        return f;
    }

    @Test
    public void locationStationsComeFromServerThenFromTheDayCache() {
        // Resets the fetched-province flag in preferences, so each run of this test starts from
        // the same prefs state.
        MessagePrefs.getPrefs().setUserProvinceFetched(false);
        File day = uncached("type_location", 7);
        // Op 7 reaches the server as type/1/type_key/7, and the answer is written to today's cache
        // file.
        RadioResult r = new ProgramListLoader(ctx(), 7).loadPrograms();
        assertTrue(r.isSuccess());
        assertEquals("2001,2002,2003,2004", keys(r.getRadios()));
        assertEquals("97.4", r.getRadios().get(1).getHz());
        assertTrue(FmServer.received.contains("/api/program_info_list/type/1/type_key/7"));
        assertTrue(day.isFile());

        FmServer.received.clear();
        // Today's file now exists, so the loader answers from it and received stays empty after
        // the clear.
        RadioResult again = new ProgramListLoader(ctx(), 7).loadPrograms();
        assertTrue(again.isSuccess());
        assertEquals("2001,2002,2003,2004", keys(again.getRadios()));
        assertTrue("a cached day sends nothing: " + FmServer.received, FmServer.received.isEmpty());
    }

    /** A cache hit is not written back: the day's entry keeps the time it came from the server. */
    @Test
    public void cacheHitsLeaveTheDayEntryAsItWas() {
        // Deletes the day files behind the location list (7), the hot list (category 0) and
        // category 6, so the first pass fetches all three from the server.
        File[] days = { uncached("type_location", 7), uncached("type_category", 0), uncached("type_category", 6) };
        // One minute back, rounded down to whole seconds so that a time set on the file reads back
        // unchanged even where file times keep only seconds. For example, 125400 ms gives 125 - 60
        // = 65 s, which is 65000 ms.
        long earlier = (System.currentTimeMillis() / 1000 - 60) * 1000;
        for (int i = 0; i < 2; i++) {
            assertTrue(new ProgramListLoader(ctx(), 7).loadPrograms().isSuccess());
            assertTrue(HotRadioFetcher.getInstance().fetchHotRadios().isSuccess());
            assertTrue(new TypeRadioFetcher(6).fetchTypeRadios().isSuccess());
            for (File day : days) {
                // The first pass backdates each file. On the second pass every load is a cache
                // hit, and the unchanged time shows that no hit rewrote its file.
                if (i == 0) assertTrue(day.setLastModified(earlier));
                else assertEquals(day.getName(), earlier, day.lastModified());
            }
        }
    }

    @Test
    public void hotAndCategoryListsAskTheirPathsAndParseStations() {
        // Clears category 0 for the hot list and 6 and 11 for the type lists, so every call below
        // reaches the server and its path is recorded.
        uncached("type_category", 0);
        uncached("type_category", 6);
        uncached("type_category", 11);

        RadioResult hot = HotRadioFetcher.getInstance().fetchHotRadios();
        assertTrue(hot.isSuccess());
        assertEquals(14, hot.getRadios().size());
        assertEquals(1001, hot.getRadios().get(0).getRadioId()); // most listened first
        // getFirstRadios takes the head of the list in the order it already has, here the three
        // most listened.
        assertEquals("3 first", "1001,1003,2002", keys(hot.getFirstRadios(3)));

        // The hot list for 6 asks /api/hot_list/2/6, a different path from the type fetcher below,
        // yet both give the same four stations.
        RadioResult hotList = RadioHotListFetcher.getInstance().fetchHotList(6);
        assertTrue(hotList.isSuccess());
        assertEquals("1003,2002,3002,4002", keys(hotList.getRadios()));

        RadioResult music = new TypeRadioFetcher(6).fetchTypeRadios();
        assertEquals("1003,2002,3002,4002", keys(music.getRadios()));
        // The received paths show type 11 reaching the server as type/1/type_key/1 rather than
        // type_key/11.
        RadioResult net = new TypeRadioFetcher(11).fetchTypeRadios();
        assertEquals("type 11 asks the network stations", "6001,6002", keys(net.getRadios()));

        assertTrue(FmServer.received.containsAll(java.util.Arrays.asList("/api/hot_list/0/0", "/api/hot_list/2/6",
                "/api/program_info_list/type/2/type_key/6", "/api/program_info_list/type/1/type_key/1")));
    }

    @Test
    public void channelArraySongsScheduleLyricAndKeywordSearch() throws Exception {
        // fetchChannelArray returns the raw JSON array of all 14 stations, not parsed RadioEntry
        // objects.
        JSONArray all = RadioListFetcher.getInstance().fetchChannelArray();
        assertEquals(14, all.length());

        // The keys are joined by '*'. 9999 matches no station and is dropped, and the others come
        // back in the order asked.
        RadioResult page = RadioSearchFetcher.getInstance().searchRadios("1003*2001*9999");
        assertTrue(page.isSuccess());
        assertEquals("1003,2001", keys(page.getRadios()));

        // The result is keyed by station key. 2002 has no song in the data, so it gets no entry.
        HashMap<Long, SongEntry> songs = SongListLoader.getInstance().fetchSongs("1003*2001*2002");
        assertEquals("stations without a song are left out", 2, songs.size());
        SongEntry song = songs.get(1003L);
        assertEquals("青花瓷", song.getSongName());
        assertEquals("周杰伦", song.getSinger());

        // fetchChannelInfo returns the schedule as a JSON string, with state_code 1 when the
        // station has one. Index 1 of program_list is its second programme.
        JSONObject schedule = new JSONObject(new ChannelInfoLoader().fetchChannelInfo(1003));
        assertEquals(1, schedule.getInt("state_code"));
        assertEquals("音乐早餐", schedule.getJSONArray("program_list").getJSONObject(1).getString("program_name"));

        String dir = ctx().getCacheDir().getAbsolutePath() + "/lyric/";
        // The downloader writes the lyric as <key>.lrc in the given directory and returns that
        // full path.
        String path = new LyricDownloader(song.getLyricUrl(), "1003", dir).download();
        assertEquals(dir + "1003.lrc", path);
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)
                .startsWith("[00:00.00]青花瓷 - 周杰伦"));

        // The surrounding spaces are trimmed before the keyword is percent-encoded into the
        // /v8/search path.
        RadioSearchRequester.SearchResult found = new RadioSearchRequester(ctx()).search(" 之声 ");
        assertEquals(1, found.status);
        assertEquals("1001,1002,1003,4002,5001", keys(found.programs));
        assertEquals("88.0", found.programs.get(4).getHz());
        assertTrue(FmServer.received.toString(), FmServer.received.contains("/v8/search/%E4%B9%8B%E5%A3%B0%3D"));
    }

    @Test
    public void emptyAnswersGiveNoSuccessOrNull() throws Exception {
        // Each kind of empty answer has its own shape. A search with no hit is unsuccessful, a
        // song fetch with no song is null, a schedule has state_code 0, a keyword search keeps
        // status 1 with an empty list, and a lyric that is not there throws.
        assertFalse(RadioSearchFetcher.getInstance().searchRadios("9999").isSuccess());
        assertNull("no station with a song", SongListLoader.getInstance().fetchSongs("1001*2001"));
        assertEquals(0, new JSONObject(new ChannelInfoLoader().fetchChannelInfo(5001)).getInt("state_code"));
        RadioSearchRequester.SearchResult none = new RadioSearchRequester(ctx()).search("无此台");
        assertEquals(1, none.status);
        assertTrue(none.programs.isEmpty());
        try {
            new LyricDownloader(System.getProperty("fm.server") + "/lyric/1001.lrc", "1001", ctx().getCacheDir() + "/").download();
            fail("a station without a song has no lyric");
        } catch (Exception expected) {
        }
    }

    @Test
    public void unreachableServerGivesEachFetchersFailureOrTheCachedDay() throws Exception {
        uncached("type_location", 8);
        uncached("type_location", 3);
        // Location 3 is cached now so it can still be read once the server is gone. Location 8
        // stays uncached.
        assertTrue(new ProgramListLoader(ctx(), 3).loadPrograms().isSuccess()); // caches today's national stations

        // Port 1 on loopback has no server listening, so every request from here on fails to
        // connect.
        System.setProperty("fm.server", "http://127.0.0.1:1");
        // The day file written above still gives success without the server.
        RadioResult cached = new ProgramListLoader(ctx(), 3).loadPrograms();
        assertTrue(cached.isSuccess());
        assertEquals("1001,1002,1003", keys(cached.getRadios()));
        RadioResult none = new ProgramListLoader(ctx(), 8).loadPrograms();
        assertFalse(none.isSuccess());
        assertTrue(none.getRadios().isEmpty());
        assertFalse(RadioHotListFetcher.getInstance().fetchHotList(6).isSuccess());
        assertFalse(RadioSearchFetcher.getInstance().searchRadios("1003").isSuccess());
        // Unlike the fetchers, which return an unsuccessful result, the keyword search reports an
        // unreachable server as null.
        assertNull(new RadioSearchRequester(ctx()).search("之声"));
        // Only one call runs on each pass, so the fail message names the call that did not throw
        // IOException.
        for (int i = 0; i < 3; i++) {
            try {
                if (i == 0) RadioListFetcher.getInstance().fetchChannelArray();
                if (i == 1) SongListLoader.getInstance().fetchSongs("1003");
                if (i == 2) new ChannelInfoLoader().fetchChannelInfo(1003);
                fail("call " + i + " should throw");
            } catch (java.io.IOException expected) {
            }
        }
    }
}
