/*
 * Base for SQLite stores. Subclasses supply the database name, version, table creation and upgrade
 * steps, and DatabaseOpenHelper calls them when SQLiteOpenHelper opens the file. open must run
 * first to build the helper and keep the context. Reads go through getReadDatabase, which on any
 * open failure deletes the database file and its journal, reinstalls it with ResourceDbInstaller
 * and tries once more.
 */
package com.zaltatro.fm.framework.component.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.database.DatabaseComponent;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.fm.cache.DbPaths;
import com.zaltatro.fm.resource.ResourceDbInstaller;

public abstract class BaseDatabase extends DatabaseComponent {
    protected DatabaseOpenHelper helper;
    protected Context context;

    public BaseDatabase() {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    private class DatabaseOpenHelper extends SQLiteOpenHelper {
        public DatabaseOpenHelper(Context context) {
            super(context, BaseDatabase.this.getDatabaseName(), null, BaseDatabase.this.getDatabaseVersion(), new DatabaseErrorHandler() {
                // deletes a corrupt file as the default handler does, but then fails the open, so
                // getReadDatabase takes its repair path instead of going on with an empty database
                public void onCorruption(SQLiteDatabase db) {
                    new DefaultDatabaseErrorHandler().onCorruption(db);
                    throw new SQLiteDatabaseCorruptException(db.getPath());
                }
            });
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            upgradeTables(db, oldVersion, newVersion);
        }

        /**
         * Overriding with an empty body stops SQLiteOpenHelper's default downgrade failure, so an
         * older version number opens with the existing tables unchanged.
         */
        @SuppressLint("Override")
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    protected abstract void createTables(SQLiteDatabase db);

    protected abstract String getDatabaseName();

    protected abstract int getDatabaseVersion();

    protected abstract void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion);

    public boolean open(Context context) {
        this.context = context;
        this.helper = new DatabaseOpenHelper(context);
        // The helper was just created, so this is always true; no database file is opened until a
        // get method is called.
        return this.helper != null;
    }

    protected SQLiteDatabase getReadDatabase() {
        SQLiteDatabase db;
        try {
            db = this.helper.getReadableDatabase();
        } catch (Exception e) {
            // Deletes the file at DbPaths.getDbPath and its -journal file. The retry is outside
            // the try, so a second failure reaches the caller; null is returned only when the
            // install reports false.
            String dbPath = DbPaths.getDbPath(this.context);
            FileUtil.delete(dbPath);
            FileUtil.delete(dbPath + "-journal");
            if (new ResourceDbInstaller(this.context).install()) {
                db = this.helper.getReadableDatabase();
            } else {
                db = null;
            }
        }
        return db;
    }

    protected SQLiteDatabase getWriteDatabase() {
        // No recovery here: failures from getWritableDatabase reach the caller.
        return this.helper.getWritableDatabase();
    }

    public Context getContext() {
        return this.context;
    }
}
