/*
 * Provides bookmark storage on a Room database. Writes (insert, category change, delete) are
 * suspending calls that CoroutinesRoom.execute runs inside a transaction. Reads return Flows that
 * run their query again whenever the bookmark table changes. Inserts use an inner adapter that
 * binds each entity field in column order. Updates and deletes use shared compiled statements that
 * are acquired for each call and released in finally blocks. The query and write methods all work
 * through the one RoomDatabase passed to the constructor.
 */
package com.eldeza.app.data.db;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class BookmarkDao_Impl implements BookmarkDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<BookmarkEntity> __insertionAdapterOfBookmarkEntity;
    /**
     * Each SharedSQLiteStatement hands out one compiled statement through acquire, and release
     * lets later calls reuse it, so every acquire below is paired with a release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDelete;
    private final SharedSQLiteStatement __preparedStmtOfUpdateCategory;

    public BookmarkDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfBookmarkEntity = new BookmarkInsertionAdapter(__db);
        this.__preparedStmtOfUpdateCategory = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE bookmark SET category = ? WHERE id = ?";
            }
        };
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM bookmark WHERE id = ?";
            }
        };
    }

    class BookmarkInsertionAdapter extends EntityInsertionAdapter<BookmarkEntity> {
        BookmarkInsertionAdapter(RoomDatabase roomDatabase) {
            super(roomDatabase);
        }

        @Override
        protected String createQuery() {
            // nullif turns a bound id of 0 into NULL, so an entity with id 0 lets the database
            // choose its key, while any other id is inserted as given. OR ABORT makes a
            // conflicting row fail the insert with an exception.
            return "INSERT OR ABORT INTO `bookmark` (`id`,`link`,`title`,`platform`,`pwd`,`category`,`createTime`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
        }

        @Override
        protected void bind(SupportSQLiteStatement statement, BookmarkEntity entity) {
            // Binding indexes follow the column order of the INSERT above, so reordering either
            // side stores values in the wrong columns. bindString on the platform statement
            // rejects null, so every string field must be non-null.
            statement.bindLong(1, entity.getId());
            statement.bindString(2, entity.getLink());
            statement.bindString(3, entity.getTitle());
            statement.bindString(4, entity.getPlatform());
            statement.bindString(5, entity.getPwd());
            statement.bindString(6, entity.getCategory());
            statement.bindLong(7, entity.getCreateTime());
        }
    }

    @Override
    public Object insert(final BookmarkEntity bookmarkEntity, Continuation<? super Long> $completion) {
        // The true argument asks Room to run the callable in a transaction. The Object return type
        // is the suspending-function form, which carries the Long row id.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                BookmarkDao_Impl.this.__db.beginTransaction();
                try {
                    // insertAndReturnId returns the new row id. For an entity with id 0, this is
                    // the key the database assigned, not 0.
                    Long _result = BookmarkDao_Impl.this.__insertionAdapterOfBookmarkEntity.insertAndReturnId(bookmarkEntity);
                    BookmarkDao_Impl.this.__db.setTransactionSuccessful();
                    return _result;
                } finally {
                    BookmarkDao_Impl.this.__db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object updateCategory(final long id, final String category, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The compiled statement is shared, so it is bound fresh on every call. The outer
                // finally returns it even when the update throws.
                SupportSQLiteStatement _stmt = BookmarkDao_Impl.this.__preparedStmtOfUpdateCategory.acquire();
                _stmt.bindString(1, category);
                _stmt.bindLong(2, id);
                try {
                    BookmarkDao_Impl.this.__db.beginTransaction();
                    try {
                        // The affected-row count is dropped, so an id that matches no row finishes
                        // without error and changes nothing.
                        _stmt.executeUpdateDelete();
                        BookmarkDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        BookmarkDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    BookmarkDao_Impl.this.__preparedStmtOfUpdateCategory.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object delete(final long id, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // This follows the same acquire, bind, transaction and release pattern as
                // updateCategory.
                SupportSQLiteStatement _stmt = BookmarkDao_Impl.this.__preparedStmtOfDelete.acquire();
                _stmt.bindLong(1, id);
                try {
                    BookmarkDao_Impl.this.__db.beginTransaction();
                    try {
                        // Deleting a missing id affects zero rows and is not reported.
                        _stmt.executeUpdateDelete();
                        BookmarkDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        BookmarkDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    BookmarkDao_Impl.this.__preparedStmtOfDelete.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Flow<List<BookmarkEntity>> observeAll() {
        // The query has no arguments and is acquired once per returned Flow. It is reused on every
        // re-query and released only when the callable is finalized.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM bookmark ORDER BY createTime DESC", 0);
        // false runs the read outside a transaction. The table list tells Room's invalidation
        // tracker that any change to bookmark must run call() again and emit a new list.
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"bookmark"}, new Callable<List<BookmarkEntity>>() {
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<BookmarkEntity> call() throws Exception {
                Cursor _cursor = DBUtil.query(BookmarkDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "link");
                    int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    int _cursorIndexOfPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "platform");
                    int _cursorIndexOfPwd = CursorUtil.getColumnIndexOrThrow(_cursor, "pwd");
                    int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
                    int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
                    // Column indexes are looked up by name once per query, so SELECT * keeps
                    // working if the table's column order changes. The list is sized from the
                    // cursor's row count.
                    List<BookmarkEntity> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        long _tmpId = _cursor.getLong(_cursorIndexOfId);
                        String _tmpLink = _cursor.getString(_cursorIndexOfLink);
                        String _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        String _tmpPlatform = _cursor.getString(_cursorIndexOfPlatform);
                        String _tmpPwd = _cursor.getString(_cursorIndexOfPwd);
                        String _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
                        long _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
                        // Constructor arguments follow the entity's field order. Newest bookmarks
                        // come first because of ORDER BY createTime DESC.
                        _result.add(new BookmarkEntity(_tmpId, _tmpLink, _tmpTitle, _tmpPlatform, _tmpPwd, _tmpCategory, _tmpCreateTime));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    @Override
    public Flow<List<String>> observeCategories() {
        // DISTINCT with ORDER BY yields each category once in sort order. An empty table emits an
        // empty list.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT DISTINCT category FROM bookmark ORDER BY category", 0);
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"bookmark"}, new Callable<List<String>>() {
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<String> call() throws Exception {
                Cursor _cursor = DBUtil.query(BookmarkDao_Impl.this.__db, _statement, false, null);
                try {
                    List<String> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // The query selects a single column, so index 0 is always the category.
                        _result.add(_cursor.getString(0));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    /**
     * No type converters are required, because every column maps straight to a long or a String.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
