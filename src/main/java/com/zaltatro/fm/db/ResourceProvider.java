/*
 * Serves the category, location, channel and channel_category_map tables of resource.db through
 * content URIs, built on BaseDatabase. Its schema methods create and upgrade nothing, so every
 * call works only on tables already present in the file. Each call maps the URI through the
 * matcher and then picks a table. All eight codes work for getType and query, while insert, delete
 * and update accept only the four whole-table codes and throw on the rest. Writes notify
 * observers, which query registers through the cursor's notification URI.
 */
package com.zaltatro.fm.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.fm.db.columns.CategoryColumns;
import com.zaltatro.fm.db.columns.ChannelCategoryMapColumns;
import com.zaltatro.fm.db.columns.ChannelColumns;
import com.zaltatro.fm.db.columns.LocationColumns;
import com.zaltatro.fm.framework.component.database.BaseDatabase;

public class ResourceProvider extends BaseDatabase
{
  /**
   * NO_MATCH is what match() returns for any URI not registered below, and every switch
   * sends that value to its default branch.
   */
  private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  static
  {
    // Shares its authority with KugouFmProvider's matcher but uses different paths. Paths differ
    // from table names: "locationchannel" selects channel and "categorychannel" selects
    // channel_category_map.
    URI_MATCHER.addURI("com.zaltatro.provider", "category", 1);
    URI_MATCHER.addURI("com.zaltatro.provider", "category/#", 2);
    URI_MATCHER.addURI("com.zaltatro.provider", "location", 3);
    URI_MATCHER.addURI("com.zaltatro.provider", "location/#", 4);
    URI_MATCHER.addURI("com.zaltatro.provider", "locationchannel", 5);
    URI_MATCHER.addURI("com.zaltatro.provider", "locationchannel/#", 6);
    URI_MATCHER.addURI("com.zaltatro.provider", "categorychannel", 7);
    URI_MATCHER.addURI("com.zaltatro.provider", "categorychannel/#", 8);
  }

  public ResourceProvider()
  {
    if (DebugFlags.enabled)
      System.out.println(Hack.class);
  }

  @Override
  protected String getDatabaseName()
  {
    return "resource.db";
  }

  @Override
  protected int getDatabaseVersion()
  {
    // With this version and empty createTables and upgradeTables, opening the database adds and
    // changes no tables.
    return 1;
  }

  @Override
  protected void createTables(SQLiteDatabase db)
  {
  }

  @Override
  protected void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }

  /**
   * Odd codes give a dir type and even codes an item type. An unregistered URI throws
   * IllegalArgumentException.
   */
  public String getType(Uri uri)
  {
    String type;
    switch (URI_MATCHER.match(uri))
    {
    case 1:
      type = "vnd.android.cursor.dir/channeldb.category";
      break;
    case 2:
      type = "vnd.android.cursor.item/channeldb.category";
      break;
    case 3:
      type = "vnd.android.cursor.dir/channeldb.location";
      break;
    case 4:
      type = "vnd.android.cursor.item/channeldb.location";
      break;
    case 5:
      type = "vnd.android.cursor.dir/channeldb.locationchannel";
      break;
    case 6:
      type = "vnd.android.cursor.item/channeldb.locationchannel";
      break;
    case 7:
      type = "vnd.android.cursor.dir/channeldb.categorychannel";
      break;
    case 8:
      type = "vnd.android.cursor.item/channeldb.categorychannel";
      break;
    default:
      throw new IllegalArgumentException("Unknown Uri: " + uri);
    }
    return type;
  }

  /**
   * Single-row codes (2, 4, 6, 8) map to the same table as their list forms, and the id in the URI
   * (the row id insert returns) is added to the selection. A "category/5" query therefore returns
   * only row 5, if it matches the selection.
   */
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    int match = URI_MATCHER.match(uri);
    String table;
    switch (match)
    {
    case 1:
      table = "category";
      break;
    case 2:
      table = "category";
      break;
    case 3:
      table = "location";
      break;
    case 4:
      table = "location";
      break;
    case 5:
      table = "channel";
      break;
    case 6:
      table = "channel";
      break;
    case 7:
      table = "channel_category_map";
      break;
    case 8:
      table = "channel_category_map";
      break;
    default:
      throw new IllegalArgumentException("Unknown Uri: " + uri + " matcher" + match);
    }
    // Even codes are the single-row forms. concatenateWhere wraps both parts, and the id is
    // appended last to the args, so selection "name = ?" with args ["x"] on "category/5" becomes
    // "(name = ?) AND (rowid = ?)" with args ["x", "5"].
    if (match % 2 == 0)
    {
      selection = DatabaseUtils.concatenateWhere(selection, "rowid = ?");
      selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
    }
    // A null sortOrder is passed on as is, so no ORDER BY is added and row order is left to
    // SQLite.
    Cursor cursor = getReadDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  public Uri insert(Uri uri, ContentValues values)
  {
    // Any failed insert (id not positive) and any code without a case, including the single-row
    // ones, falls out of the switch to the single throw at the end. This method therefore never
    // returns null.
    int match = URI_MATCHER.match(uri);
    ContentValues rowValues;
    if (values != null)
      rowValues = new ContentValues(values);
    else
      rowValues = new ContentValues();
    SQLiteDatabase db = getWriteDatabase();
    switch (match)
    {
    case 1:
    {
      long rowId = db.insert("category", null, rowValues);
      if (rowId > 0L)
      {
        // Notifies on and returns the new row's URI, built from the Columns constant.
        Uri rowUri = ContentUris.withAppendedId(CategoryColumns.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
      }
      break;
    }
    case 3:
    {
      long rowId = db.insert("location", null, rowValues);
      if (rowId > 0L)
      {
        Uri rowUri = ContentUris.withAppendedId(LocationColumns.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
      }
      break;
    }
    case 5:
    {
      long rowId = db.insert("channel", null, rowValues);
      if (rowId > 0L)
      {
        Uri rowUri = ContentUris.withAppendedId(ChannelColumns.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
      }
      break;
    }
    case 7:
    {
      long rowId = db.insert("channel_category_map", null, rowValues);
      if (rowId > 0L)
      {
        Uri rowUri = ContentUris.withAppendedId(ChannelCategoryMapColumns.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
      }
      break;
    }
    default:
      break;
    }
    throw new IllegalArgumentException("Failed to insert row into " + uri);
  }

  /**
   * Deletes only from whole tables. A single-row URI such as "category/5" throws rather than
   * deleting row 5, and a null selection empties the table.
   */
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    int match = URI_MATCHER.match(uri);
    SQLiteDatabase db = getWriteDatabase();
    int count;
    switch (match)
    {
    case 1:
      count = db.delete("category", selection, selectionArgs);
      break;
    case 3:
      count = db.delete("location", selection, selectionArgs);
      break;
    case 5:
      count = db.delete("channel", selection, selectionArgs);
      break;
    case 7:
      count = db.delete("channel_category_map", selection, selectionArgs);
      break;
    default:
      throw new IllegalArgumentException("Unknown Uri: " + uri + " Matcher : " + match);
    }
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  /**
   * Like delete, this applies only to whole tables and notifies the request URI whatever the
   * count.
   */
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    SQLiteDatabase db = getWriteDatabase();
    ContentValues rowValues;
    if (values == null)
      rowValues = new ContentValues();
    else
      rowValues = new ContentValues(values);
    int count;
    switch (URI_MATCHER.match(uri))
    {
    case 1:
      count = db.update("category", rowValues, selection, selectionArgs);
      break;
    case 3:
      count = db.update("location", rowValues, selection, selectionArgs);
      break;
    case 5:
      count = db.update("channel", rowValues, selection, selectionArgs);
      break;
    case 7:
      count = db.update("channel_category_map", rowValues, selection, selectionArgs);
      break;
    default:
      throw new IllegalArgumentException("Unknown Uri: " + uri);
    }
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  /**
   * Exposes the helper field inherited from BaseDatabase.
   */
  public SQLiteOpenHelper getOpenHelper()
  {
    return this.helper;
  }
}
