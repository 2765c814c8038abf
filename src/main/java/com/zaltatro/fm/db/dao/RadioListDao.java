/*
 * Reads and writes station rows through the my-channel content URI, where the type column
 * separates two kinds of rows. exists, deleteByKey and deleteAll touch only type 1 rows, while
 * saveRecent keeps type 2 rows as play history. saveRecent stamps the entry and upserts it through
 * saveOrUpdate, which queries and then calls either updateRecord or insert. It then rereads the
 * history newest first and trims it. queryWithLimit is the shared read path behind query, findOne
 * and saveOrUpdate, and count runs a separate count(*) lookup.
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
import com.zaltatro.fm.db.columns.MyChannelColumns;
import com.zaltatro.fm.framework.component.database.ContextComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 电台列表
 */
public class RadioListDao extends ContextComponent<RadioEntry> {
    private static RadioListDao instance = null;

    public RadioListDao(Context context) {
        super(context);
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    /**
     * Synchronized lazy creation; it throws IllegalArgumentException if the application context is
     * null on the first call.
     */
    public static synchronized RadioListDao getInstance() {
        if (instance == null) {
            Context context = KGCommonApplication.getContext();
            if (context == null) {
                throw new IllegalArgumentException("context is null!");
            }
            instance = new RadioListDao(context);
        }
        return instance;
    }

    /**
     * The type column takes whatever type the entry already holds. The result is the new row id
     * parsed from the returned URI, or -1 when the provider returns none.
     */
    public long insert(RadioEntry value) {
        ContentValues cv = new ContentValues();
        cv.put("key", value.getRadioId());
        cv.put("name", value.getName());
        cv.put("img_url", value.getChannelImageUrl());
        cv.put("add_time", value.getListenTime());
        cv.put("type", value.getType());
        cv.put("hz", value.getHz());
        long rowId = -1;
        Uri result = context.getContentResolver().insert(MyChannelColumns.CONTENT_URI, cv);
        if (result != null) {
            rowId = ContentUris.parseId(result);
        }
        return rowId;
    }

    /**
     * Returns the number of rows the provider reports as updated.
     */
    public long updateRows(ContentValues values, String selection, String[] selectionArgs) {
        return context.getContentResolver().update(MyChannelColumns.CONTENT_URI, values, selection,
                selectionArgs);
    }

    public long delete(String selectClause, String[] selectArgs) {
        return context.getContentResolver().delete(MyChannelColumns.CONTENT_URI, selectClause,
                selectArgs);
    }

    public ArrayList<RadioEntry> query(String selectClause, String[] selectArgs,
                                       String sortOrder) {
        return queryWithLimit(selectClause, selectArgs, sortOrder, 0);
    }

    public ArrayList<RadioEntry> queryWithLimit(String selectClause, String[] selectArgs,
                                                String sortOrder, int limit) {
        Uri uri = MyChannelColumns.CONTENT_URI;
        // A positive limit is sent as a limit URI parameter; 0 or less means no limit.
        if (limit > 0) {
            uri = uri.buildUpon().appendQueryParameter("limit",
                    "" + limit).build();
        }
        Cursor c = null;
        ArrayList<RadioEntry> list = null;
        try {
            c = ContentQuery.query(context, uri, null,
                    selectClause,
                    selectArgs, sortOrder);
            // The list is created only after the lookup returns. If an IllegalArgumentException is
            // thrown by the lookup or by getColumnIndexOrThrow on a missing column, null is
            // returned; a null cursor yields an empty list instead.
            list = new ArrayList<RadioEntry>();
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    RadioEntry entry = new RadioEntry();
                    entry.setRadioId(c.getLong(c.getColumnIndexOrThrow("key")));
                    entry.setName(c.getString((c.getColumnIndexOrThrow("name"))));
                    entry.setChannelImageUrl(c.getString((c.getColumnIndexOrThrow("img_url"))));
                    entry.setListenTime(c.getLong(c.getColumnIndexOrThrow("add_time")));
                    entry.setType(c.getInt(c.getColumnIndexOrThrow("type")));
                    String hz = c.getString(c.getColumnIndexOrThrow("hz"));
                    if (!TextUtils.isEmpty(hz)) {
                        String[] hzArr = hz.split(" ");
                        entry.setHz(hzArr[0]);
                    }
                    list.add(entry);
                    c.moveToNext();
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the cursor on both the normal and the caught-exception
            // paths.
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Returns the first row in provider order, since no sort is given, or null when the query
     * finds nothing or fails.
     */
    public RadioEntry findOne(String selectClause, String[] selectArgs) {
        List<RadioEntry> entries = query(selectClause, selectArgs, null);

        if (entries != null && entries.size() > 0) {
            return entries.get(0);
        }

        return null;
    }

    /**
     * The single projected column is count(*), so the answer sits in column 0 of the first row;
     * the count is 0 when the query fails or returns no row.
     */
    public int count(String selectClause, String[] selectArgs) {
        String[] projection = new String[1];
        projection[0] = " count(*) ";

        String sortOrder = "_id";

        Cursor c = null;
        try {
            c = ContentQuery.query(context, MyChannelColumns.CONTENT_URI, projection, selectClause,
                    selectArgs, sortOrder);
        } catch (Exception e) {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        int count = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                count = c.getInt(0);

            }
            c.close();

        }

        return count;
    }
    public void deleteAll() {
        // Only type 1 rows are deleted, so play history stored as type 2 survives.
        String selection = "type = ?";
        String[] selectArgs = new String[1];
        selectArgs[0] = String.valueOf(1);
        context.getContentResolver().delete(MyChannelColumns.CONTENT_URI, selection,
                selectArgs);
    }

    /**
     * 判断是否存在
     */
    public boolean exists(long radioKey) {
        // Looks only at type 1 rows; a station that exists only in play history (type 2) reports
        // false.
        RadioEntry radioEntry = findOne("key=? and type=?", new String[]{String.valueOf(radioKey), String.valueOf(1)});
        return radioEntry != null;
    }

    /**
     * 根据key删除
     */
    public void deleteByKey(long radioKey) {
        delete("key=? and type=?", new String[]{String.valueOf(radioKey), String.valueOf(1)});
    }

    /**
     * 保存播放记录
     */
    public long saveRecent(RadioEntry radio) {
        //设置type
        radio.setType(2);
        //设置最新的时间
        radio.setListenTime(new Date().getTime());

        // The caller's entry is changed to type 2 with the current time before saving, because
        // saveOrUpdate looks up type 2 rows and updateRecord writes add_time from the listen time.
        long id = saveOrUpdate(radio);
        // 按时间倒序取出全部播放记录
        String selectClause = "type = ? ";
        String[] selectArgs = new String[1];
        selectArgs[0] = String.valueOf(2);
        ArrayList<RadioEntry> radios = query(selectClause, selectArgs, String.format("%s desc ", "add_time"));
        // 如果个数大于50，删除第50个之后的电台（第50个电台加进去刚好50个）
        if (radios.size() > 50) {
            // The list is newest first, so its last element is the oldest record. With 51 rows,
            // radios.get(50) is deleted and the history returns to 50. Only one row goes per call,
            // and it is removed by key among type 2 rows.
            String deleteClause = "type = ? AND key = ? ";
            String[] deleteArgs = new String[2];
            deleteArgs[0] = String.valueOf(2);
            deleteArgs[1] = String.valueOf((radios.get(radios.size() - 1)).getRadioId());
            delete(deleteClause, deleteArgs);
        }
        return id;
    }

    /**
     * The return value differs by path: the number of updated rows when a type 2 row with this key
     * exists, otherwise the new row id from insert.
     */
    private long saveOrUpdate(RadioEntry radio) {
        // 先查询
        String selectClause = "type = ? AND key = ? ";
        String[] selectArgs = new String[2];
        selectArgs[0] = String.valueOf(2);
        selectArgs[1] = String.valueOf(radio.getRadioId());
        ArrayList<RadioEntry> list = query(selectClause, selectArgs, null);
        if (list.size() > 0) {
            return updateRecord(radio);
        } else {
            return insert(radio);
        }
    }

    /**
     * Matches type 2 rows by key but writes the entry's own type into the type column, so it keeps
     * rows in the history only when the entry is already type 2, as saveRecent ensures.
     */
    public long updateRecord(RadioEntry radio) {
        String selection = "key = ? AND type = ?";
        String[] selectArgs = new String[2];
        selectArgs[0] = String.valueOf(radio.getRadioId());
        selectArgs[1] = String.valueOf(2);
        ContentValues vals = new ContentValues();
        vals.put("key", radio.getRadioId());
        vals.put("name", radio.getName());
        vals.put("img_url", radio.getChannelImageUrl());
        vals.put("add_time", radio.getListenTime());
        vals.put("type", radio.getType());
        vals.put("hz", radio.getHz());
        return updateRows(vals, selection,
                selectArgs);
    }


}
