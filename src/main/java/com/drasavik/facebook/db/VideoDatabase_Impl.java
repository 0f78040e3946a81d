/*
 * Room database implementation for a single VideoItem table. createOpenHelper builds the SQLite
 * open helper, whose delegate creates, drops, validates and opens the schema and reports each
 * event to the registered callbacks. createInvalidationTracker watches the same table.
 * clearAllTables deletes every row inside a transaction, and videoDao() lazily builds one shared
 * VideoItemDaoImpl over this database.
 */
package com.drasavik.facebook.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class VideoDatabase_Impl extends VideoDatabase {
  /**
   * Declared volatile so a DAO published by one thread inside videoDao() is seen fully built by
   * other threads that read it without the lock.
   */
  private volatile VideoDao videoItemDao;

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The tracker watches VideoItem alone, with empty maps because no shadow tables or views are
    // declared.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "VideoItem");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The first hash passed below must equal the identity_hash written in createAllTables(); otherwise the
    // stored and expected identities differ.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // This column list must match the expected columns built in onValidateSchema(), or validation reports a
        // mismatch on open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VideoItem` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `task_id` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `title` TEXT NOT NULL, `file_path` TEXT NOT NULL, `video_url` TEXT NOT NULL, `image_url` TEXT NOT NULL)");
        // room_master_table holds the identity hash that Room checks on later opens to tell
        // whether the stored schema matches this code.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c8f923c65c7df356d54ce6f224e5d309')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the table first, then runs each registered callback's onDestructiveMigration(). mCallbacks may be null.
        _db.execSQL("DROP TABLE IF EXISTS `VideoItem`");
        if (VideoDatabase_Impl.this.mCallbacks != null) {
          final int _size = VideoDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            VideoDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (VideoDatabase_Impl.this.mCallbacks != null) {
          final int _size = VideoDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            VideoDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker is initialised and before the callbacks
        // run, so both see the open database.
        VideoDatabase_Impl.this.mDatabase = _db;
        VideoDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (VideoDatabase_Impl.this.mCallbacks != null) {
          final int _size = VideoDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            VideoDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Called before migrations run, to drop any FTS sync triggers Room created in the
        // database.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected shape of VideoItem: seven columns, all NOT NULL (the true argument),
        // with only id carrying primary-key position 1, and no foreign keys or indices.
        final HashMap<String, TableInfo.Column> _columnsVideoItem = new HashMap<String, TableInfo.Column>(7);
        _columnsVideoItem.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsVideoItem.put("task_id", new TableInfo.Column("task_id", "INTEGER", true, 0, null, 1));
        _columnsVideoItem.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, 1));
        _columnsVideoItem.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsVideoItem.put("file_path", new TableInfo.Column("file_path", "TEXT", true, 0, null, 1));
        _columnsVideoItem.put("video_url", new TableInfo.Column("video_url", "TEXT", true, 0, null, 1));
        _columnsVideoItem.put("image_url", new TableInfo.Column("image_url", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideoItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVideoItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVideoItem = new TableInfo("VideoItem", _columnsVideoItem, _foreignKeysVideoItem, _indicesVideoItem);
        // Reads the table as it exists on disk. TableInfo.equals compares columns, foreign keys
        // and indices, so an extra, missing or retyped column fails validation.
        final TableInfo _existingVideoItem = TableInfo.read(_db, "VideoItem");
        if (! _infoVideoItem.equals(_existingVideoItem)) {
          // The message prints both the expected and found shapes, so a failed open shows which
          // column differs.
          return new RoomOpenHelper.ValidationResult(false, "VideoItem(com.drasavik.facebook.db.VideoEntity).\n"
                  + " Expected:\n" + _infoVideoItem + "\n"
                  + " Found:\n" + _existingVideoItem);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "c8f923c65c7df356d54ce6f224e5d309", "92cfab84a8841e33429ff355c08c421f");
    // The helper takes its file name from the Room configuration and uses _openCallback, so every
    // create, upgrade and open of that file goes through the delegate above.
    final SupportSQLiteOpenHelper.Configuration.Builder _builder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _builder.name(config.name);
    _builder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _config = _builder.build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_config);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the delete below runs synchronously on the
    // writable database.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Rows are deleted but the table is not dropped, so the schema and identity hash stay as
      // they are.
      _db.execSQL("DELETE FROM `VideoItem`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public VideoDao videoDao() {
    // Fast path without locking once the DAO exists. The second null check inside synchronized
    // stops two racing threads from each building a DAO.
    if (videoItemDao != null) {
      return videoItemDao;
    } else {
      synchronized(this) {
        if(videoItemDao == null) {
          videoItemDao = new VideoItemDaoImpl(this);
        }
        return videoItemDao;
      }
    }
  }
}
