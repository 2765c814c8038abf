/*
 * Makes sure the resource database file exists and can be opened, installing it from a downloaded
 * zip or from the bundled source.zip asset. install checks three cases in order. A newer bundled
 * resource version wipes the database, journal and zip and restarts; an existing zip is unpacked
 * and verified; and a missing database is unpacked from the asset. Recursion drives the retries,
 * and the retried flag limits re-extraction of a bad zip to one extra attempt per instance.
 */
package com.zaltatro.fm.resource;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import com.zaltatro.common.utils.ExtFile;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.ZipUtil;
import com.zaltatro.fm.cache.DbPaths;
import com.zaltatro.fm.db.dao.RadioListDao;
import com.zaltatro.fm.prefs.MessagePrefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ResourceDbInstaller {
    private Context context;
    private boolean retried;

    public ResourceDbInstaller(Context context)
    {
        super();
        this.context = context;
        retried = false;
    }

    public boolean install()
    {
        RadioListDao.getInstance().findOne(null, null);// 初始数据库
        String resourceDir = DbPaths.getResourceDir(context);
        String dbPath = DbPaths.getDbPath(context);
        String zipPath = DbPaths.getZipPath(context);

        // The new version is saved before recursing, so the nested call falls through to the asset
        // branch instead of looping.
        if (MessagePrefs.getPrefs().getBackupVersion() < DbPaths.getResourceVersion(context))
        {
            MessagePrefs.getPrefs().setBackupVersion(DbPaths.getResourceVersion(context));
            FileUtil.delete(dbPath);
            FileUtil.delete(dbPath + "-journal");
            FileUtil.delete(zipPath);
            Log.d("fmres", "覆盖升级，替换资源包数据库");
            return install();
        } else if (FileUtil.exists(zipPath))
        {
            long length = new ExtFile(zipPath).length();
            // Twice the zip size must fit within the limit. For a 30 MB zip and a 50 MB limit, 60
            // > 50 returns false and leaves the zip in place.
            if (length * 2 > DbPaths.getMaxBytes(context))
                return false;

            String path = context.getDatabasePath("resource.db").getParent();
            if (!TextUtils.isEmpty(path))
            {
                try
                {
                    File dirFile = new ExtFile(path);
                    if (dirFile.exists() && dirFile.isDirectory())
                    {
                        File[] allFiles = dirFile.listFiles();
                        if (allFiles != null)
                        {
                            for (int i = 0; i < allFiles.length; i++)
                            {
                                String name = allFiles[i].getName();
                                // Removes every file whose name contains "resource.db", which
                                // covers the database and its side files, before unpacking the
                                // fresh copy.
                                if (name.indexOf("resource.db") != -1)
                                {
                                    Log.d("fmres", "delete file " + name);
                                    FileUtil.delete(allFiles[i].getAbsolutePath());
                                }
                            }
                        }
                    }
                } catch (Exception e)
                {
                    // do nothing
                }
            }

            final ZipUtil extractor = new ZipUtil();
            extractor.unzip(zipPath, resourceDir + "/", null);

            if (canOpen(dbPath))
            {
                Log.d("fmres", "数据库可用");
                FileUtil.delete(zipPath);
            } else
            {
                // The first failure re-runs install, which unzips the same zip again. A second
                // failure deletes the database and zip so the next call unpacks the bundled asset.
                // The nested calls' results are ignored, and this call still returns true.
                if (!retried)
                {
                    retried = true;
                    Log.d("fmres", "数据库文件损坏，尝试重新解压");
                    install();
                } else
                {
                    Log.d("fmres", "数据库文件损坏，还原默认数据库");
                    retried = false;
                    FileUtil.delete(dbPath);
                    FileUtil.delete(zipPath);
                    install();
                }
            }
        } else if (!FileUtil.exists(dbPath))
        {
            final ZipUtil extractor = new ZipUtil();
            InputStream is = DbPaths.openAsset(context, "source.zip");
            if (is == null)
                return false;

            try
            {
                // available() serves as the asset size estimate for the same twice-size check.
                if (is.available() * 2 > DbPaths.getMaxBytes(context))
                {
                    is.close();
                    return false;
                }
            } catch (IOException e)
            {
                return false;
            }

            extractor.unzip(is, resourceDir + "/", null);
        }
        return true;
    }

    /**
     * Opens the file read-only purely as a probe. An SQLiteException counts as unusable, and an
     * opened handle is closed at once.
     */
    private boolean canOpen(String path)
    {

        SQLiteDatabase db = null;
        try
        {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e)
        {

        }
        if (db != null)
        {
            db.close();
            return true;
        } else
        {
            return false;
        }
    }
}
