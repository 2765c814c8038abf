/*
 * Stores and reads recently played stations through the last-playlist content URI. insert maps
 * RadioEntry fields onto columns, and parseCursor maps them back. All reads run through
 * queryWithLimit into parseCursor, and insertAll is a loop of single inserts. One instance is
 * created through the holder class on the first getInstance call, using the application context of
 * that moment.
 */
package com.zaltatro.fm.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.db.columns.LastPlaylistColumns;
import com.zaltatro.fm.framework.component.database.ContextComponent;

import java.util.ArrayList;
import java.util.List;

public class RadioDao extends ContextComponent<RadioEntry> {

    /**
     * The JVM initializes this nested class only when getInstance first touches INSTANCE, and
     * class initialization is thread-safe, so no explicit locking is needed.
     */
    public static class SingletonHolder {
        private static final RadioDao INSTANCE = new RadioDao(KGCommonApplication.getContext());
    }

    public static RadioDao getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private RadioDao(Context context) {
        super(context);
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    /**
     * Returns the id that ContentUris.parseId reads from the last path segment of the returned
     * URI, so a result ending in /5 gives 5; -1 means the provider returned no URI.
     */
    public long insert(RadioEntry value) {
        ContentValues cv = new ContentValues();

        cv.put("key", value.getRadioId());//键
        cv.put("radio_name", value.getName());//电台名称
        cv.put("program_key", value.getProgramKey());//当前节目的key
        cv.put("program_name", value.getProgramName());//当前节目名称
        cv.put("listen_people_nums", value.getListenerCount());//听众数
        cv.put("recent_listen_time", value.getListenTime());//最近收听时间
        cv.put("radio_img_url", value.getChannelImageUrl());//电台封面地址
        cv.put("radio_parent_key", value.getParentKey());//流征集键
        // hz is stored whole; parseCursor later keeps only the text before its first space.
        cv.put("hz", value.getHz());

        long rowId = -1;

        Uri result = context.getContentResolver().insert(
                LastPlaylistColumns.CONTENT_URI, cv);
        if (result != null) {
            rowId = ContentUris.parseId(result);
        }

        return rowId;
    }

    /**
     * A null list is ignored. Each entry is a separate provider insert, so an exception part way
     * through leaves the earlier entries stored.
     */
    public void insertAll(List<RadioEntry> entrys) {
        if (entrys != null) {
            for (int i = 0; i < entrys.size(); i++) {
                insert(entrys.get(i));
            }
        }
    }

    /**
     * Returns the number of rows the provider reports as deleted.
     */
    public long delete(String selectClause, String[] selectArgs) {
        return context.getContentResolver().delete(LastPlaylistColumns.CONTENT_URI, selectClause,
                selectArgs);
    }


    public List<RadioEntry> query(String selectClause, String[] selectArgs,
                                  String sortOrder) {
        // A limit of 0 means no limit text is added to the sort order.
        return queryWithLimit(selectClause, selectArgs, sortOrder, 0);
    }

    public List<RadioEntry> queryWithLimit(String selectClause, String[] selectArgs,
                                           String sortOrder, int limit) {
        Uri uri = LastPlaylistColumns.CONTENT_URI;
        String orderBy = sortOrder;
        // The limit here is appended to the ORDER BY text, not sent as a URI parameter: sortOrder
        // "recent_listen_time desc" with limit 20 becomes "recent_listen_time desc limit 20".
        if (limit > 0) {
            orderBy = sortOrder + " limit " + limit;
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, null, selectClause,
                    selectArgs, orderBy);

        } catch (Exception e) {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        // If the query threw, c is still null here and parseCursor returns null.
        return parseCursor(c);
    }

    /**
     * Returns null rather than an empty list when the query failed, so callers of query and
     * queryAll must check for null.
     */
    private static List<RadioEntry> parseCursor(Cursor c) {
        if (c == null) {
            return null;
        }

        // Sizing the list from the row count avoids regrowth while rows are added.
        List<RadioEntry> list = new ArrayList<RadioEntry>(c.getCount());

        c.moveToFirst();
        RadioEntry entry;
        while (!c.isAfterLast()) {
            entry = new RadioEntry();
            entry.setRadioId(c.getLong(c
                    .getColumnIndexOrThrow("key")));
            entry.setName(c.getString(c
                    .getColumnIndexOrThrow("radio_name")));
            entry.setProgramKey(c
                    .getLong(c
                            .getColumnIndexOrThrow("program_key")));
            entry.setProgramName(c
                    .getString(c
                            .getColumnIndexOrThrow("program_name")));
            entry.setListenerCount(c
                    .getInt(c
                            .getColumnIndexOrThrow("listen_people_nums")));
            entry.setListenTime(c.getLong(c
                    .getColumnIndexOrThrow("recent_listen_time")));
            entry.setChannelImageUrl(c
                    .getString(c
                            .getColumnIndexOrThrow("radio_img_url")));
            entry.setParentKey(c
                    .getInt(c
                            .getColumnIndexOrThrow("radio_parent_key")));
            // Only the first space-separated token is kept, so "88.7 extra" becomes "88.7"; a null
            // or empty value leaves the entry's hz unset.
            String hz = c.getString(c.getColumnIndexOrThrow("hz"));
            if (!TextUtils.isEmpty(hz)) {
                String[] hzArr = hz.split(" ");
                entry.setHz(hzArr[0]);
            }
            list.add(entry);
            c.moveToNext();
        }
        // parseCursor owns the cursor it receives and closes it after the last row is read.
        c.close();
        return list;
    }

    public List<RadioEntry> queryAll() {
        // "1=1" matches every row, and a null sort order leaves ordering to the provider.
        return query("1=1", null, null);
    }
}
