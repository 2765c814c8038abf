/*
 * Reads radio categories from the category content URI and turns each row's key, name and index
 * columns into a Category. query builds the URI, runs the lookup and maps the cursor, while
 * queryAll and findByName only pass fixed filters to it. A shared instance is built on the first
 * getInstance call from the application context.
 */
package com.zaltatro.fm.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.fm.db.table.CategoryTable;
import com.zaltatro.fm.db.entity.Category;
import com.zaltatro.fm.framework.component.database.ContextComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * 电台分类信息
 */
public class CategoryDao extends ContextComponent<Category> {
    private static CategoryDao instance = null;

    public CategoryDao(Context context) {
        super(context);
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    /**
     * Synchronized so that racing first calls still build only one instance; it throws
     * IllegalArgumentException if the application context is still null at that first call, and
     * later calls return the cached instance.
     */
    public static synchronized CategoryDao getInstance() {
        if (instance == null) {
            Context context = KGCommonApplication.getContext();
            if (context == null) {
                throw new IllegalArgumentException("context is null!");
            }
            instance = new CategoryDao(context);
        }
        return instance;
    }

    public List<Category> query(String selectClause, String[] selectArgs, String sortOrder, int limit) {
        Uri uri = CategoryTable.CONTENT_URI;
        // A positive limit becomes a limit query parameter, so 10 gives CONTENT_URI?limit=10; zero
        // or a negative value leaves the URI unchanged.
        if (limit > 0) {
            uri = uri.buildUpon().appendQueryParameter("limit",
                    "" + limit).build();
        }
        Cursor c = null;
        try {
            c = ContentQuery.query(context, uri, null, selectClause, selectArgs, sortOrder);
        } catch (Exception e) {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        // When the lookup throws or gives no cursor, the caller gets this empty list rather than
        // null.
        List<Category> categoryList = new ArrayList<Category>();
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Category entry = new Category();
                // Each row must carry key, name and index columns; getColumnIndexOrThrow throws
                // IllegalArgumentException if one is missing.
                entry.setCategoryId(c.getInt(c.getColumnIndexOrThrow("key")));
                entry.setTitle(c.getString((c.getColumnIndexOrThrow("name"))));
                entry.setOrder(c.getInt(c.getColumnIndexOrThrow("index")));
                categoryList.add(entry);
                c.moveToNext();
            }
            c.close();
        }
        return categoryList;
    }

    public ArrayList<Category> queryAll() {
        // Keeps only keys 4 to 41 and sorts by the index column of location, with the brackets
        // quoting the column name index; the cast holds because query builds an ArrayList.
        return (ArrayList<Category>) query("key>3 and key < 42", null, "location.[index] asc ", 0);
    }

    public Category findByName(String name) {
        String selection = "name in (?,?)";
        // Matches the name as given or with its last character dropped, so "ABC" looks up "AB" and
        // "ABC"; an empty name makes substring throw. With no sort order, the first row in
        // provider order wins, or null comes back when nothing matches.
        String[] selectArgs = new String[]{name.substring(0, name.length() - 1), name};
        ArrayList<Category> categories = (ArrayList<Category>) query(selection, selectArgs, null, 0);
        if (categories.size() > 0) {
            return categories.get(0);
        }
        return null;
    }
}
