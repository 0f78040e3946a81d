/*
 * Maps VideoEntity objects to and from the VideoItem table through three statement adapters built
 * once in the constructor: one inserts, one deletes by id and one updates by id. Each write opens
 * a transaction on the shared RoomDatabase, runs its adapter, marks success and ends the
 * transaction in finally. findByFilePath acquires a pooled query, reads at most one row into a new
 * VideoEntity and releases the query afterwards.
 */
package com.drasavik.facebook.db;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * This is the Room DAO for VideoItem rows. insert and delete run through CoroutinesRoom, while
 * findByFilePath and update run on the calling thread.
 */
public final class VideoItemDaoImpl implements VideoDao {
  private final RoomDatabase database;

  /**
   * Each adapter holds one SQL statement and binds a VideoEntity's fields into it.
   */
  private final EntityInsertionAdapter<VideoEntity> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<VideoEntity> deletionAdapter;

  private final EntityDeletionOrUpdateAdapter<VideoEntity> updateAdapter;

  public VideoItemDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<VideoEntity>(database) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT id.
        // Any other id is stored as given, and OR REPLACE overwrites a row that already has that
        // id. Example: id 0 becomes a new row such as 12, while id 12 replaces row 12.
        return "INSERT OR REPLACE INTO `VideoItem` (`id`,`task_id`,`created_at`,`title`,`file_path`,`video_url`,`image_url`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoEntity value) {
        // Placeholders are bound in column order 1 to 7, so reordering the column list in
        // createQuery needs the same change here.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTaskId());
        stmt.bindLong(3, value.getCreatedAt());
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFilePath());
        }
        if (value.getVideoUrl() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVideoUrl());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getImageUrl());
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<VideoEntity>(database) {
      @Override
      public String createQuery() {
        // Only the id is bound, so a row to delete is matched purely by primary key and the other
        // fields of the entity are ignored.
        return "DELETE FROM `VideoItem` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<VideoEntity>(database) {
      @Override
      public String createQuery() {
        // id is bound twice: position 1 writes the new value and position 8 selects the row. Both
        // come from getId(), so the id itself never changes. OR ABORT makes a constraint failure
        // abort this statement.
        return "UPDATE OR ABORT `VideoItem` SET `id` = ?,`task_id` = ?,`created_at` = ?,`title` = ?,`file_path` = ?,`video_url` = ?,`image_url` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTaskId());
        stmt.bindLong(3, value.getCreatedAt());
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFilePath());
        }
        if (value.getVideoUrl() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVideoUrl());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getImageUrl());
        }
        stmt.bindLong(8, value.getId());
      }
    };
  }

  @Override
  public Object insert(final VideoEntity videoItem, Continuation<? super Long> completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // The finally block runs endTransaction() whether or not the insert or
        // setTransactionSuccessful() throws, so every beginTransaction() is paired with an
        // endTransaction().
        database.beginTransaction();
        try {
          // Returns the rowid of the inserted row, which for this table is the id, including an id
          // assigned through nullif.
          long _result = insertionAdapter.insertAndReturnId(videoItem);
          database.setTransactionSuccessful();
          return _result;
        } finally {
          database.endTransaction();
        }
      }
    }, completion);
  }

  @Override
  public VideoEntity findByFilePath(String path) {
    final String _sql = "SELECT * from VideoItem WHERE file_path = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null path binds SQL NULL, and file_path = NULL is never true in SQL, so the query finds no
    // row and the method returns null.
    if (path == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, path);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
    try {
      // Column indexes are looked up by name, so SELECT * keeps working if the table's column
      // order changes; a missing column throws.
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTaskId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
      final int _cursorIndexOfCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
      final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfFilePath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfVideoUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "video_url");
      final int _cursorIndexOfImageUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
      final VideoEntity _result;
      // LIMIT 1 leaves at most one row. When several rows share a path, the query does not fix
      // which one comes back.
      if (_cursor.moveToFirst()) {
        _result = new VideoEntity();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setTaskId(_cursor.getInt(_cursorIndexOfTaskId));
        _result.setCreatedAt(_cursor.getLong(_cursorIndexOfCreatedAt));
        _result.setTitle(_cursor.getString(_cursorIndexOfTitle));
        _result.setFilePath(_cursor.getString(_cursorIndexOfFilePath));
        _result.setVideoUrl(_cursor.getString(_cursorIndexOfVideoUrl));
        _result.setImageUrl(_cursor.getString(_cursorIndexOfImageUrl));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and release() is called in finally, so both happen even if reading a column
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Object delete(final VideoEntity videoItem, Continuation<? super Unit> completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          // handle returns the number of rows removed, which is discarded here; deleting an id
          // that is not in the table still completes normally.
          deletionAdapter.handle(videoItem);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, completion);
  }

  @Override
  public int update(VideoEntity videoItem) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // _total counts the rows the UPDATE changed: 1 when a row with the entity's id exists and 0
      // when none does. The transaction commits either way.
      int _total = 0;
      _total += updateAdapter.handle(videoItem);
      database.setTransactionSuccessful();
      return _total;
    } finally {
      database.endTransaction();
    }
  }
}
