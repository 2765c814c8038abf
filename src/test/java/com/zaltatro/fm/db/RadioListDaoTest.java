/*
 * Checks the module's database DAOs using the Beijing stations (location 7) of the installed
 * resource DB. Favourites and recents share one table, told apart by the type column: 1 for
 * favourites, 2 for recents. The first test checks de-duplication, that uncollecting or deleteAll
 * on favourites leaves the recents, and that a delete by key and type removes one recent. The
 * second test checks that playAt writes the player's list to the last-playlist table, and that it
 * reads back whole, in part, and empty after delete.
 */
package com.zaltatro.fm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.FmTestBase;
import com.zaltatro.fm.app.FMMethods;
import com.zaltatro.fm.db.dao.RadioDao;
import com.zaltatro.fm.db.dao.RadioListDao;
import com.zaltatro.fm.db.dao.RadioSearchDao;
import com.zaltatro.fm.mycenter.CollectManager;
import com.zaltatro.fm.play.playback.RadioListManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** kugoufm.db: favourites and recents (mychannel), and the last playlist (lastplaylist). */
@RunWith(RobolectricTestRunner.class)
public class RadioListDaoTest extends FmTestBase {

    private static String keys(List<RadioEntry> list) {
        StringBuilder sb = new StringBuilder();
        // Joins keys with spaces and trims the trailing one, so entries 2001 and 2002 give "2001
        // 2002".
        for (RadioEntry e : list) sb.append(e.getRadioId()).append(' ');
        return sb.toString().trim();
    }

    private static ArrayList<RadioEntry> beijing() {
        // Installs the resource DB first, since the stations are read from it.
        new FMMethods().UnzipResource();
        return RadioSearchDao.getInstance().findByLocation(7);
    }

    @Test
    public void favouritesAndRecentsAreSavedListedCountedAndDeleted() {
        ArrayList<RadioEntry> s = beijing();
        RadioListDao dao = RadioListDao.getInstance();
        CollectManager collect = CollectManager.getInstance();
        // The collection has to start empty for the counts below to hold.
        assertTrue(collect.isCollectionEmpty());
        collect.setCollect(s.get(0), true, 1);
        collect.setCollect(s.get(1), true, 1);
        collect.setCollect(s.get(0), true, 1); // collected again: still one row
        dao.saveRecent(s.get(2));
        dao.saveRecent(s.get(0));
        // Recents are ordered by _id, and station 2 stays first after being saved again. So a
        // repeat updates its existing row rather than adding one at the end.
        dao.saveRecent(s.get(2)); // listened again: one row, its time updated

        String[] favourites = {"1"};
        assertEquals(2, dao.count("type = ?", favourites));
        // Ordered by _id, station 1 comes before station 0 although 0 was collected first. The
        // third setCollect replaced 0's row with a new one at the end, while the count stays 2.
        assertEquals(s.get(1).getRadioId() + " " + s.get(0).getRadioId(), keys(dao.query("type = ?", favourites, "_id")));
        assertTrue(collect.isCollect(s.get(1).getRadioId()));
        assertFalse(collect.isCollect(s.get(2).getRadioId()));
        ArrayList<RadioEntry> recents = dao.query("type = ?", new String[] {"2"}, "_id");
        assertEquals(s.get(2).getRadioId() + " " + s.get(0).getRadioId(), keys(recents));
        // The recent saved again has a listen time later than or equal to the other's, so the
        // repeat save refreshed its time.
        assertTrue(recents.get(0).getListenTime() >= recents.get(1).getListenTime());
        assertEquals(s.get(2).getName(), recents.get(0).getName());
        assertEquals(s.get(2).getHz(), recents.get(0).getHz());

        // uncollecting and clearing favourites leave the recents
        collect.setCollect(s.get(0), false, 1);
        assertEquals(String.valueOf(s.get(1).getRadioId()), keys(dao.query("type = ?", favourites, null)));
        dao.deleteAll();
        assertTrue(collect.isCollectionEmpty());
        assertEquals(2, dao.count("type = ?", new String[] {"2"}));
        // The delete matches both key and type, so it removes station 0 from the recents only.
        dao.delete("key = ? and type = ?", new String[] {String.valueOf(s.get(0).getRadioId()), "2"});
        assertEquals(String.valueOf(s.get(2).getRadioId()), keys(dao.query("type = ?", new String[] {"2"}, null)));
    }

    /** The player's list is saved without its wrap-around copies and read back in order. */
    @Test
    public void lastPlaylistIsSavedAndRestored() {
        ArrayList<RadioEntry> s = beijing();
        s.get(1).setProgramName("音乐早餐");
        // Reading waits until after settle, so work queued by playAt has run before the table is
        // queried.
        RadioListManager.getInstance().playAt(s, 1, false);
        settle();
        List<RadioEntry> saved = RadioDao.getInstance().queryAll();
        // The saved keys equal the list passed in, in the same order, with nothing added around
        // its ends.
        assertEquals(keys(s), keys(saved));
        assertEquals("音乐早餐", saved.get(1).getProgramName());
        assertEquals(s.get(1).getHz(), saved.get(1).getHz());
        assertEquals(s.get(1).getName(), saved.get(1).getName());
        // The condition 1=1 selects every row. Ordering by _id and a limit of 2 give the first two
        // stations.
        assertEquals(keys(s.subList(0, 2)), keys(RadioDao.getInstance().queryWithLimit("1=1", null, "_id", 2)));
        // A null selection with null arguments deletes every row.
        RadioDao.getInstance().delete(null, null);
        assertEquals(0, RadioDao.getInstance().queryAll().size());
    }
}
