/*
 * Serves the mychannel, lastplaylist, Download, search_history and LoginUser tables of kugoufm.db
 * through content URIs, built on BaseDatabase, which supplies the helper, the read and write
 * databases and the context. Each public call first maps the URI through the static matcher to a
 * code. Odd codes stand for a whole table, and even codes for one row whose numeric id is the last
 * path segment. The call then runs the matching SQLiteDatabase operation and notifies observers
 * after a successful insert and after every delete and update. Schema setup goes through
 * createTables for a new file, or through upgradeTables, which applies upgradeTo one version at a
 * time. Step 3 of that upgrade also copies hz values from resource.db, the file ResourceProvider
 * serves.
 */
package com.zaltatro.fm.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.fm.db.columns.DownloadColumns;
import com.zaltatro.fm.db.columns.LastPlaylistColumns;
import com.zaltatro.fm.db.columns.LoginUserColumns;
import com.zaltatro.fm.db.columns.MyChannelColumns;
import com.zaltatro.fm.db.columns.SearchHistoryColumns;
import com.zaltatro.fm.framework.component.database.BaseDatabase;

public class KugouFmProvider extends BaseDatabase
{
  /**
   * Codes 1 to 10 pair each path with its "/#" form, so "downloads" is 5 and "downloads/7" is 6.
   * Any other URI gives NO_MATCH and reaches the default branch of every switch.
   */
  private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
  SQLiteDatabase mDatabase;

  static
  {
    // URI paths differ from the table names they select: "downloads" reads Download,
    // "searchhistory" reads search_history and "users" reads LoginUser.
    URI_MATCHER.addURI("com.zaltatro.provider", "mychannel", 1);
    URI_MATCHER.addURI("com.zaltatro.provider", "mychannel/#", 2);
    URI_MATCHER.addURI("com.zaltatro.provider", "lastplaylist", 3);
    URI_MATCHER.addURI("com.zaltatro.provider", "lastplaylist/#", 4);
    URI_MATCHER.addURI("com.zaltatro.provider", "downloads", 5);
    URI_MATCHER.addURI("com.zaltatro.provider", "downloads/#", 6);
    URI_MATCHER.addURI("com.zaltatro.provider", "searchhistory", 7);
    URI_MATCHER.addURI("com.zaltatro.provider", "searchhistory/#", 8);
    URI_MATCHER.addURI("com.zaltatro.provider", "users", 9);
    URI_MATCHER.addURI("com.zaltatro.provider", "users/#", 10);
  }

  public KugouFmProvider()
  {
    if (DebugFlags.enabled)
      System.out.println(Hack.class);
    mDatabase = null;
  }

  @Override
  protected String getDatabaseName()
  {
    return "kugoufm.db";
  }

  /**
   * Raising this number needs a matching case in upgradeTo, since upgradeTables calls it once for
   * every version above the stored one. createTables must also still produce the same final
   * schema.
   */
  @Override
  protected int getDatabaseVersion()
  {
    return 3;
  }

  /**
   * Builds the full current schema for a new file, including the hz and ext columns that upgrade
   * step 3 adds to older files. IF NOT EXISTS lets these statements run on a file that already
   * holds some of the tables.
   */
  @Override
  protected void createTables(SQLiteDatabase db)
  {
    db.execSQL("CREATE TABLE IF NOT EXISTS mychannel (_id INTEGER PRIMARY KEY,key INTEGER,type INTEGER,name TEXT,url TEXT,add_time INTEGER,img_url TEXT,hz TEXT,ext1 TEXT,ext2 TEXT,ext3 TEXT);");
    db.execSQL("CREATE TABLE IF NOT EXISTS lastplaylist (_id INTEGER PRIMARY KEY,key INTEGER,radio_name TEXT,program_key INTEGER,program_name TEXT,listen_people_nums INTEGER,radio_url TEXT,recent_listen_time INTEGER,radio_img_url TEXT,radio_parent_key INTEGER,hz TEXT,ext1 TEXT,ext2 TEXT,ext3 TEXT);");
    db.execSQL("CREATE TABLE IF NOT EXISTS Download (_id INTEGER PRIMARY KEY,key TEXT,filePath TEXT,fileName TEXT,fileSize INTEGER,haveRead INTEGER,mimeType TEXT,state INTEGER,classid INTEGER,ext1 TEXT,ext2 TEXT,ext3 TEXT,ext4 TEXT,ext5 TEXT,createAt INTEGER,modifiedAt INTEGER);");
    db.execSQL("CREATE TABLE IF NOT EXISTS search_history (_id INTEGER PRIMARY KEY,key INTEGER,name TEXT,parent INTEGER,time INTEGER);");
    db.execSQL("CREATE TABLE IF NOT EXISTS LoginUser (_id INTEGER PRIMARY KEY,userId INTEGER,appID TEXT,userName TEXT,userHeadUrl TEXT,sex TEXT,sessionId TEXT,createTime TEXT,mail TEXT,mobile TEXT,backup TEXT,backup1 TEXT,createAt INTEGER,modifiedAt INTEGER);");
  }

  @Override
  protected void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // Applies each step from oldVersion + 1 through newVersion in order. For example, old 1 and
    // new 3 runs upgradeTo(2) then upgradeTo(3), and old 3 with new 3 returns at once.
    for (int version = oldVersion + 1; ; version++)
    {
      if (version <= newVersion)
        upgradeTo(db, version);
      else
        return;
    }
  }

  /**
   * Versions with no case, such as 1, do nothing. Step 2 repeats the search_history DDL from
   * createTables.
   */
  private void upgradeTo(SQLiteDatabase db, int version)
  {
    switch (version)
    {
    case 2:
      db.execSQL("CREATE TABLE IF NOT EXISTS search_history (_id INTEGER PRIMARY KEY,key INTEGER,name TEXT,parent INTEGER,time INTEGER);");
      break;
    case 3:
      db.execSQL("CREATE TABLE IF NOT EXISTS LoginUser (_id INTEGER PRIMARY KEY,userId INTEGER,appID TEXT,userName TEXT,userHeadUrl TEXT,sex TEXT,sessionId TEXT,createTime TEXT,mail TEXT,mobile TEXT,backup TEXT,backup1 TEXT,createAt INTEGER,modifiedAt INTEGER);");
      // Each hasColumn check keeps ALTER TABLE from failing on a column that already exists, so
      // step 3 can run on a file that already has some of these columns.
      if (!hasColumn(db, "mychannel", "hz"))
        addColumn(db, "mychannel", "hz", "TEXT");
      if (!hasColumn(db, "lastplaylist", "hz"))
        addColumn(db, "lastplaylist", "hz", "TEXT");
      if (!hasColumn(db, "mychannel", "ext1"))
        addColumn(db, "mychannel", "ext1", "TEXT");
      if (!hasColumn(db, "mychannel", "ext2"))
        addColumn(db, "mychannel", "ext2", "TEXT");
      if (!hasColumn(db, "mychannel", "ext3"))
        addColumn(db, "mychannel", "ext3", "TEXT");
      if (!hasColumn(db, "lastplaylist", "ext1"))
        addColumn(db, "lastplaylist", "ext1", "TEXT");
      if (!hasColumn(db, "lastplaylist", "ext2"))
        addColumn(db, "lastplaylist", "ext2", "TEXT");
      if (!hasColumn(db, "lastplaylist", "ext3"))
        addColumn(db, "lastplaylist", "ext3", "TEXT");
      // Runs after the columns are added because its UPDATE statements write the hz column.
      updateRadioHz(db);
      break;
    default:
      break;
    }
  }

  // Looks for the column name in the table's CREATE statement
  private static boolean hasColumn(SQLiteDatabase db, String table, String column)
  {
    // Starts true and is cleared when the query yields no row or throws. The result is therefore
    // true only when sqlite_master holds an entry with this name whose SQL text contains the
    // column name as a substring anywhere.
    boolean found = true;
    Cursor cursor = null;
    try
    {
      // Both values are bound as arguments. The column is wrapped in % so LIKE matches it at any
      // position in the CREATE text, for example "%hz%".
      cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?", new String[] { table, "%" + column + "%" });
      if ((cursor == null) || (!cursor.moveToFirst()))
        found = false;
      if ((cursor != null) && (!cursor.isClosed()))
        cursor.close();
      return found;
    }
    catch (Exception e)
    {
      // A failed lookup counts as not found, which leads upgradeTo to try adding the column.
      found = false;
    }
    finally
    {
      if ((cursor != null) && (!cursor.isClosed()))
        cursor.close();
    }
    return found;
  }

  /**
   * Table, column, type and default are formatted into the SQL text rather than bound. A null or
   * empty default gives no DEFAULT clause, so ("mychannel", "hz", "TEXT", null) yields "ALTER
   * TABLE mychannel ADD COLUMN hz TEXT", and existing rows then read NULL in the new column.
   */
  private void addColumn(SQLiteDatabase db, String table, String column, String type, String defaultValue)
  {
    db.execSQL(TextUtils.isEmpty(defaultValue) ? String.format("ALTER TABLE %s ADD COLUMN %s %s", table, column, type)
        : String.format("ALTER TABLE %s ADD COLUMN %s %s DEFAULT %s", table, column, type, defaultValue));
  }

  private void addColumn(SQLiteDatabase db, String table, String column, String type)
  {
    addColumn(db, table, column, type, null);
  }

  // Commits the running upgrade transaction, copies hz values from resource.db, then opens a new transaction
  private void updateRadioHz(SQLiteDatabase db)
  {
    // SQLite refuses ATTACH inside an open transaction. The transaction on db is therefore marked
    // successful and ended first, which commits the earlier upgrade steps before resource.db is
    // attached.
    try
    {
      db.setTransactionSuccessful();
      db.endTransaction();
      String resourcePath = null;
      // The path comes from the context when one is set; otherwise a fixed path is used.
      if (this.context != null)
        resourcePath = this.context.getDatabasePath("resource.db").getPath();
      db.execSQL("ATTACH database ? AS resourcedb", new String[] { resourcePath == null ? "/data/data/com.zaltatro.fm/databases/resource.db" : resourcePath });
      // Copies hz from the resourcedb channel row with the same key. The outer WHERE leaves rows
      // with no match out of the update, so their hz stays as it was instead of becoming NULL. For
      // example, a mychannel row with key 7 takes hz from channel key 7, while a row with key 9
      // absent from channel is left untouched.
      db.execSQL("UPDATE mychannel SET hz = (SELECT hz FROM resourcedb.channel WHERE key = mychannel.key) WHERE key = (SELECT key FROM resourcedb.channel WHERE key = mychannel.key)");
      db.execSQL("UPDATE lastplaylist SET hz = (SELECT hz FROM resourcedb.channel WHERE key = lastplaylist.key) WHERE key = (SELECT key FROM resourcedb.channel WHERE key = lastplaylist.key)");
    }
    catch (Exception e)
    {
      // Errors here, such as a missing channel table, are only logged, so the upgrade goes on with
      // hz left as it was.
      LogUtil.error("updateRadioHz:" + e.getMessage());
    }
    finally
    {
      // Opens a fresh transaction whatever happened above, so db is again inside a transaction
      // when control returns to the upgrade code.
      db.beginTransaction();
    }
  }

  /**
   * Odd codes give a dir type for a whole table and even codes an item type for one row. An
   * unmatched URI throws IllegalArgumentException.
   */
  public String getType(Uri uri)
  {
    String type;
    switch (URI_MATCHER.match(uri))
    {
    case 1:
      type = "vnd.android.cursor.dir/kugoufmdb.channel";
      break;
    case 2:
      type = "vnd.android.cursor.item/kugoufmdb.channel";
      break;
    case 3:
      type = "vnd.android.cursor.dir/kugoufmdb.lastplaylist";
      break;
    case 4:
      type = "vnd.android.cursor.item/kugoufmdb.lastplaylist";
      break;
    case 5:
      type = "vnd.android.cursor.dir/kugoufmdb.download";
      break;
    case 6:
      type = "vnd.android.cursor.item/kugoufmdb.download";
      break;
    case 7:
      type = "vnd.android.cursor.dir/kugoufmdb.searchhistory";
      break;
    case 8:
      type = "vnd.android.cursor.item/kugoufmdb.searchhistory";
      break;
    case 9:
      type = "vnd.android.cursor.dir/kugoufmdb.user";
      break;
    case 10:
      type = "vnd.android.cursor.item/kugoufmdb.user";
      break;
    default:
      throw new IllegalArgumentException("Unknown Uri: " + uri);
    }
    return type;
  }

  /**
   * Whole-table codes pass the caller's selection through, and single-row codes append "_id=" with
   * the id parsed from the last path segment. So "mychannel/12" with selection "type=1" becomes
   * "type=1 AND _id=12". The id goes in as a literal, so selectionArgs still line up with the
   * caller's own placeholders. With no sortOrder, rows come back in _id order.
   */
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    int match = URI_MATCHER.match(uri);
    String table;
    String orderBy;
    String where;
    switch (match)
    {
    case 1:
      orderBy = TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder;
      table = "mychannel";
      where = selection;
      break;
    case 2:
      where = TextUtils.isEmpty(selection) ? "_id=" + ContentUris.parseId(uri)
          : selection + " AND _id=" + ContentUris.parseId(uri);
      orderBy = TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder;
      table = "mychannel";
      break;
    case 3:
      orderBy = TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder;
      table = "lastplaylist";
      where = selection;
      break;
    case 4:
      where = TextUtils.isEmpty(selection) ? "_id=" + ContentUris.parseId(uri)
          : selection + " AND _id=" + ContentUris.parseId(uri);
      orderBy = TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder;
      table = "lastplaylist";
      break;
    case 5:
      orderBy = TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder;
      table = "Download";
      where = selection;
      break;
    case 6:
      where = TextUtils.isEmpty(selection) ? "_id=" + ContentUris.parseId(uri)
          : selection + " AND _id=" + ContentUris.parseId(uri);
      orderBy = TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder;
      table = "Download";
      break;
    case 7:
      orderBy = TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder;
      table = "search_history";
      where = selection;
      break;
    case 8:
      where = TextUtils.isEmpty(selection) ? "_id=" + ContentUris.parseId(uri)
          : selection + " AND _id=" + ContentUris.parseId(uri);
      orderBy = TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder;
      table = "search_history";
      break;
    case 9:
      orderBy = TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder;
      table = "LoginUser";
      where = selection;
      break;
    case 10:
      where = TextUtils.isEmpty(selection) ? "_id=" + ContentUris.parseId(uri)
          : selection + " AND _id=" + ContentUris.parseId(uri);
      orderBy = TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder;
      table = "LoginUser";
      break;
    default:
      throw new IllegalArgumentException("Unknown Uri: " + uri + " matcher" + match);
    }
    Cursor cursor = getReadDatabase().query(table, projection, where, selectionArgs, null, null, orderBy);
    // Registers the request URI on the cursor, so the notifyChange calls in insert, delete and
    // update reach its observers.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  /**
   * Like ResourceProvider, this returns the new row's URI. A failed insert returns null, while
   * an unknown or item URI throws.
   */
  public Uri insert(Uri uri, ContentValues values)
  {
    // Only the whole-table codes 1, 3, 5, 7 and 9 have cases. The values are copied into a fresh
    // ContentValues, or an empty one is used when values is null.
    int match = URI_MATCHER.match(uri);
    ContentValues rowValues;
    if (values != null)
      rowValues = new ContentValues(values);
    else
      rowValues = new ContentValues();
    SQLiteDatabase db = getWriteDatabase();
    Uri rowUri;
    switch (match)
    {
    case 1:
    {
      long rowId = db.insert("mychannel", null, rowValues);
      // SQLiteDatabase.insert returns -1 when the row cannot be written, so only a positive id
      // gets a URI and a notification.
      if (rowId > 0L)
      {
        // The row URI is built from the table's Columns constant rather than from the request URI,
        // and that built URI is the one notified.
        rowUri = ContentUris.withAppendedId(MyChannelColumns.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
      }
      break;
    }
    case 3:
    {
      long rowId = db.insert("lastplaylist", null, rowValues);
      if (rowId > 0L)
      {
        rowUri = ContentUris.withAppendedId(LastPlaylistColumns.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
      }
      break;
    }
    case 5:
    {
      long rowId = db.insert("Download", null, rowValues);
      if (rowId > 0L)
      {
        rowUri = ContentUris.withAppendedId(DownloadColumns.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
      }
      break;
    }
    case 7:
    {
      long rowId = db.insert("search_history", null, rowValues);
      if (rowId > 0L)
      {
        rowUri = ContentUris.withAppendedId(SearchHistoryColumns.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
      }
      break;
    }
    case 9:
    {
      long rowId = db.insert("LoginUser", null, rowValues);
      if (rowId > 0L)
      {
        rowUri = ContentUris.withAppendedId(LoginUserColumns.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
      }
      break;
    }
    default:
      throw new IllegalArgumentException("Unknown Uri: " + uri + " matcher" + match);
    }
    return null;
  }

  /**
   * Item codes put the literal id first, as in "_id=12 AND type=1", and pass selectionArgs through
   * unchanged. A whole-table code with a null selection deletes every row, since
   * SQLiteDatabase.delete then has no WHERE clause.
   */
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    int match = URI_MATCHER.match(uri);
    SQLiteDatabase db = getWriteDatabase();
    int count;
    switch (match)
    {
    case 1:
      count = db.delete("mychannel", selection, selectionArgs);
      break;
    case 2:
      count = db.delete("mychannel", "_id=" + ContentUris.parseId(uri) + (TextUtils.isEmpty(selection) ? "" : " AND " + selection), selectionArgs);
      break;
    case 3:
      count = db.delete("lastplaylist", selection, selectionArgs);
      break;
    case 4:
      count = db.delete("lastplaylist", "_id=" + ContentUris.parseId(uri) + (TextUtils.isEmpty(selection) ? "" : " AND " + selection), selectionArgs);
      break;
    case 5:
      count = db.delete("Download", selection, selectionArgs);
      break;
    case 6:
      count = db.delete("Download", "_id=" + ContentUris.parseId(uri) + (TextUtils.isEmpty(selection) ? "" : " AND " + selection), selectionArgs);
      break;
    case 7:
      count = db.delete("search_history", selection, selectionArgs);
      break;
    case 8:
      count = db.delete("search_history", "_id=" + ContentUris.parseId(uri) + (TextUtils.isEmpty(selection) ? "" : " AND " + selection), selectionArgs);
      break;
    case 9:
      count = db.delete("LoginUser", selection, selectionArgs);
      break;
    case 10:
      count = db.delete("LoginUser", "_id=" + ContentUris.parseId(uri) + (TextUtils.isEmpty(selection) ? "" : " AND " + selection), selectionArgs);
      break;
    default:
      throw new IllegalArgumentException("Unknown Uri: " + uri + " Matcher : " + match);
    }
    // Notifies the request URI after every matched delete, even when count is 0.
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  /**
   * Builds its WHERE clause the same way as delete and returns the number of rows changed. An
   * unmatched URI throws before any row is written.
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
      count = db.update("mychannel", rowValues, selection, selectionArgs);
      break;
    case 2:
      count = db.update("mychannel", rowValues, "_id=" + ContentUris.parseId(uri) + (TextUtils.isEmpty(selection) ? "" : " AND " + selection), selectionArgs);
      break;
    case 3:
      count = db.update("lastplaylist", rowValues, selection, selectionArgs);
      break;
    case 4:
      count = db.update("lastplaylist", rowValues, "_id=" + ContentUris.parseId(uri) + (TextUtils.isEmpty(selection) ? "" : " AND " + selection), selectionArgs);
      break;
    case 5:
      count = db.update("Download", rowValues, selection, selectionArgs);
      break;
    case 6:
      count = db.update("Download", rowValues, "_id=" + ContentUris.parseId(uri) + (TextUtils.isEmpty(selection) ? "" : " AND " + selection), selectionArgs);
      break;
    case 7:
      count = db.update("search_history", rowValues, selection, selectionArgs);
      break;
    case 8:
      count = db.update("search_history", rowValues, "_id=" + ContentUris.parseId(uri) + (TextUtils.isEmpty(selection) ? "" : " AND " + selection), selectionArgs);
      break;
    case 9:
      count = db.update("LoginUser", rowValues, selection, selectionArgs);
      break;
    case 10:
      count = db.update("LoginUser", rowValues, "_id=" + ContentUris.parseId(uri) + (TextUtils.isEmpty(selection) ? "" : " AND " + selection), selectionArgs);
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
