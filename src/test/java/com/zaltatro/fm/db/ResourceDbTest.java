/*
 * Checks installing the resource DB with FMMethods.UnzipResource and reading it through the
 * category and station DAOs. newerPack copies the bundled asset's resource.db, adds one station,
 * zips it and sets the fm.pack property to the zip. The FM server then serves that zip to
 * ResourcePackDownloader. The download is kept, and its MD5 stored as the source version, only
 * when the digest the server gives matches. The next UnzipResource installs it and deletes the
 * zip. After each test, resetServer clears both the pack property and the digest override, so
 * neither carries into the next test.
 */
package com.zaltatro.fm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.FmTestBase;
import com.zaltatro.fm.app.FMMethods;
import com.zaltatro.fm.cache.DbPaths;
import com.zaltatro.fm.db.dao.CategoryDao;
import com.zaltatro.fm.db.dao.RadioSearchDao;
import com.zaltatro.fm.db.entity.Category;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.resource.ResourcePackDownloader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import fmserver.FmServer;

/** The resource DB as the host's start installs it (FMMethods.UnzipResource), before any page opens. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDbTest extends FmTestBase {

    @After
    public void resetServer() {
        System.clearProperty("fm.pack");
        FmServer.packMd5 = null;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static String names(List<? extends Object> list) {
        StringBuilder sb = new StringBuilder();
        // Titles are used for categories and names for stations. Any element that is not a
        // Category is read as a RadioEntry.
        for (Object o : list) sb.append(o instanceof Category ? ((Category) o).getTitle() : ((RadioEntry) o).getName()).append(' ');
        return sb.toString().trim();
    }

    /** A newer pack: the bundled resource.db with one more station, zipped, served by the server. */
    private static File newerPack() throws Exception {
        File dir = Files.createTempDirectory("pack").toFile();
        File db = new File(dir, "resource.db");
        try (ZipFile zip = new ZipFile("src/main/assets/source.zip")) {
            // Copies resource.db out of the bundled asset zip into the temp directory, replacing
            // any file already there.
            Files.copy(zip.getInputStream(zip.getEntry("resource.db")), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Adds station 7001 at location 7 with a name found nowhere else, so a later name search
        // shows which DB is installed.
        sql.execSQL("insert into channel (key, name, location_key, hz, weight) values (?, ?, ?, ?, ?)",
                new Object[] {7001, "新城广播", 7, "95.0", 50});
        sql.close();
        File pack = new File(dir, "source.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(pack))) {
            out.putNextEntry(new ZipEntry("resource.db"));
            Files.copy(db.toPath(), out);
            out.closeEntry();
        }
        // The returned zip lets the caller compute the MD5 that the install is checked against.
        System.setProperty("fm.pack", pack.getPath());
        return pack;
    }

    @Test
    public void installsFromTheAssetAndFindsProvinces() {
        assertTrue(new FMMethods().UnzipResource());
        assertTrue(new File(DbPaths.getDbPath(context())).isFile());
        // provinces only (the national entry 3 and the default list 1 are left out), by index
        assertEquals("北京 上海 广东 浙江", names(CategoryDao.getInstance().queryAll()));
        // findByName finds the national entry 3 even though queryAll leaves it out, and returns
        // null when no name matches.
        assertEquals(7, CategoryDao.getInstance().findByName("北京市").getCategoryId());
        assertEquals(3, CategoryDao.getInstance().findByName("国家台").getCategoryId());
        assertEquals(null, CategoryDao.getInstance().findByName("火星"));
    }

    @Test
    public void findsStationsByLocationAndByNameOrFrequency() {
        new FMMethods().UnzipResource();
        RadioSearchDao dao = RadioSearchDao.getInstance();
        // The DAO returns location 7's stations in its own order, here the reverse of their keys
        // 2001 to 2004.
        assertEquals("北京文艺广播 北京交通广播 北京音乐广播 北京新闻广播", names(dao.findByLocation(7)));
        List<RadioEntry> hz = dao.searchByNameOrHz("97.4", -1);
        assertEquals("北京音乐广播", names(hz));
        assertEquals("97.4", hz.get(0).getHz());
        assertEquals(2002, hz.get(0).getRadioId());
        // With -1 the name search is not narrowed. Passing 9 on the next line narrows the hits to
        // the 广东 stations in these data.
        assertEquals("上海流行音乐 上海新闻广播", names(dao.searchByName("上海", -1)));
        assertEquals("广东音乐之声", names(dao.searchByName("之声", 9)));
        // Neither name contains "9", so both match through their frequency.
        assertEquals("广东新闻广播 广东音乐之声", names(dao.searchByNameOrHz("9", 9)));
    }

    @Test
    public void downloadsANewerPackThatTheNextInstallUses() throws Exception {
        new FMMethods().UnzipResource();
        File pack = newerPack();
        // settle lets the download and its MD5 check finish before the zip path and the stored
        // version are checked.
        new ResourcePackDownloader(context()).startDownload();
        settle();
        assertTrue(new File(DbPaths.getZipPath(context())).isFile());
        assertEquals(md5(pack), MessagePrefs.getPrefs().getSourceVersion());
        // This install takes the downloaded zip over the asset and then removes it, as the new
        // station and the missing zip show.
        assertTrue(new FMMethods().UnzipResource());
        assertEquals("新城广播", names(RadioSearchDao.getInstance().searchByName("新城", -1)));
        assertFalse(new File(DbPaths.getZipPath(context())).exists());
    }

    @Test
    public void packWithAWrongMd5IsNotInstalled() throws Exception {
        new FMMethods().UnzipResource();
        newerPack();
        String before = MessagePrefs.getPrefs().getSourceVersion();
        // A digest that differs from the pack's, so the download has to be dropped and the stored
        // version left as it was.
        FmServer.packMd5 = "0123456789abcdef0123456789abcdef";
        new ResourcePackDownloader(context()).startDownload();
        settle();
        assertFalse(new File(DbPaths.getZipPath(context())).exists());
        assertEquals(before, MessagePrefs.getPrefs().getSourceVersion());
        // The install after the rejected pack still has the old DB, so the new station is not
        // found.
        new FMMethods().UnzipResource();
        assertEquals("", names(RadioSearchDao.getInstance().searchByName("新城", -1)));
    }

    @Test
    public void corruptDbIsRepairedFromTheAsset() throws Exception {
        new FMMethods().UnzipResource();
        // Overwrites the installed DB with bytes that are not a SQLite database. The test expects
        // the next query to still list the provinces, from a copy installed again from the asset.
        try (FileOutputStream out = new FileOutputStream(DbPaths.getDbPath(context()))) {
            out.write(new byte[4096]);
            out.write("this is not a database".getBytes("UTF-8"));
        }
        assertEquals("北京 上海 广东 浙江", names(CategoryDao.getInstance().queryAll()));
    }

    private static String md5(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Writes each digest byte as two lowercase hex digits, giving the 32-character form that
        // is compared with the stored source version.
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
