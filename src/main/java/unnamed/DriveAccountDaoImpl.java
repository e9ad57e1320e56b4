/*
 * Implements both calls of DriveAccountDao on a RoomDatabase. insert runs the prepared INSERT OR
 * REPLACE statement inside a transaction. listAccounts reads every row through a cursor into
 * AccountItem objects. Column names here must match AccountItem's @ColumnInfo names; a missing one
 * throws at getColumnIndexOrThrow.
 */
package unnamed;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Long;
import java.lang.Override;
import java.lang.String;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DriveAccountDao on the table DriveAccountModel, written in the form Room generates.
 */
public final class DriveAccountDaoImpl implements DriveAccountDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AccountItem> __insertionAdapterOfAccountItem;

  public DriveAccountDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Built once per DAO, so the adapter's statement is reused across inserts. Bind positions 1 to
    // 4 follow the column order in createQuery.
    this.__insertionAdapterOfAccountItem = new EntityInsertionAdapter<AccountItem>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `DriveAccountModel` (`account`,`oauth`,`token`,`update_time`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AccountItem value) {
        // The account is bound without a null check because it is the non-null primary key.
        stmt.bindString(1, value.getEmail());
        // Nullable columns bind NULL explicitly, since bindString does not accept null.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getToken() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getToken());
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getTimestamp());
        }
      }
    };
  }

  @Override
  public void insert(final AccountItem item) {
    // Room forbids this blocking call inside a suspending transaction and throws if one is active.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAccountItem.insert(item);
      // Without this mark, endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs even when the insert throws, so the transaction never stays open.
      __db.endTransaction();
    }
  }

  @Override
  public List<AccountItem> listAccounts() {
    final String _sql = "SELECT * FROM DriveAccountModel";
    // The query has no bind arguments, so it is acquired with 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is used as returned, without being copied, and with no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "oauth");
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      // Presized to the row count to avoid growing the list.
      final List<AccountItem> _result = new ArrayList<AccountItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AccountItem _item;
        // Read without a null check, as the key column is never null.
        final String _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        final String _tmpName = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
        final String _tmpToken = _cursor.isNull(_cursorIndexOfToken) ? null : _cursor.getString(_cursorIndexOfToken);
        // update_time stays null when the column is NULL instead of reading as 0.
        final Long _tmpTimestamp = _cursor.isNull(_cursorIndexOfTimestamp) ? null : _cursor.getLong(_cursorIndexOfTimestamp);
        _item = new AccountItem(_tmpEmail, _tmpName, _tmpToken, _tmpTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query happen even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed, since every column maps to a String or a Long.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
