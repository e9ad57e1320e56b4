/*
 * Implements the Room database for the single `DriveAccountModel` table: it creates, drops and
 * validates that table's schema, and wires up the invalidation tracker and DAO. `createOpenHelper`
 * wraps a `RoomOpenHelper` delegate in the configured SQLite helper factory, so the delegate's
 * hooks run whenever the database is created, migrated or opened. `dao()` lazily creates one
 * shared `DriveAccountDaoImpl` bound to this instance. `clearAllTables` empties the table inside a
 * transaction, then checkpoints and compacts the file.
 */
package com.dalnonia.transfer.line.common.room;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.DriveAccountDao;
import unnamed.DriveAccountDaoImpl;

public final class RoomRepo_Impl extends RoomRepo {
    /**
     * Set only inside `dao()`; being volatile lets the unlocked fast-path read see an instance
     * that another thread has fully published.
     */
    public volatile DriveAccountDao _driveAccountDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate receives schema version 44 and owns every schema-level hook that
        // `RoomOpenHelper` calls while opening or migrating.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(44) {
            @Override
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `DriveAccountModel` (`account` TEXT NOT NULL, `oauth` TEXT, `token` TEXT, `update_time` INTEGER, PRIMARY KEY(`account`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Records the identity hash in Room's master table, where `RoomOpenHelper` checks
                // it on later opens against the hash passed to it below.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a442c0f116d53ad0fc8daa81d6bde239')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // The table is dropped before the callbacks are told about the destructive
                // migration, so callbacks already see it gone.
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `DriveAccountModel`");
                if (mCallbacks != null) {
                    int size = mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        mCallbacks.get(i).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                if (mCallbacks != null) {
                    int size = mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        mCallbacks.get(i).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Stores the open database before initialising the invalidation tracker and
                // running callbacks, so both can rely on it being available.
                mDatabase = supportSQLiteDatabase;
                internalInitInvalidationTracker(supportSQLiteDatabase);
                if (mCallbacks != null) {
                    int size = mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        mCallbacks.get(i).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Builds the expected schema: `account` is primary-key column 1 and not null, the
                // other three columns are nullable, and the two empty sets mean no foreign keys or
                // indices.
                HashMap hashMap = new HashMap(4);
                hashMap.put("account", new TableInfo.Column("account", "TEXT", true, 1, null, 1));
                hashMap.put("oauth", new TableInfo.Column("oauth", "TEXT", false, 0, null, 1));
                hashMap.put("token", new TableInfo.Column("token", "TEXT", false, 0, null, 1));
                hashMap.put("update_time", new TableInfo.Column("update_time", "INTEGER", false, 0, null, 1));
                TableInfo tableInfo = new TableInfo("DriveAccountModel", hashMap, new HashSet(0), new HashSet(0));
                TableInfo read = TableInfo.read(supportSQLiteDatabase, "DriveAccountModel");
                // Any difference from the on-disk table, such as a missing column or a changed
                // type, returns a failure whose message shows both the expected and the found
                // table.
                if (tableInfo.equals(read)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "DriveAccountModel(com.dalnonia.transfer.line.common.room.DriveAccountModel).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }
        }, "a442c0f116d53ad0fc8daa81d6bde239", "ec8972f73838ea05aed48b3d52e7dd69");
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name);
        builder.callback(openHelper);
        // The `RoomOpenHelper` is registered as the SQLite callback, which is how the delegate's
        // create, migrate and open hooks get invoked.
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // Only `DriveAccountModel` is observed, with no shadow tables or view mappings.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "DriveAccountModel");
    }

    @Override
    public List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        // No auto-migrations exist, so a version change must be handled by the configured
        // migrations or by a destructive fallback.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        // Maps the DAO class to the converters its implementation declares it needs.
        hashMap.put(DriveAccountDao.class, DriveAccountDaoImpl.getRequiredConverters());
        return hashMap;
    }

    @Override
    public DriveAccountDao dao() {
        DriveAccountDao dao;
        // Double-checked locking: the fast path skips the lock once the DAO exists, and the
        // re-check inside the lock keeps concurrent first callers from creating two instances.
        if (this._driveAccountDao != null) {
            return this._driveAccountDao;
        }
        synchronized (this) {
            if (this._driveAccountDao == null) {
                this._driveAccountDao = new DriveAccountDaoImpl(this);
            }
            dao = this._driveAccountDao;
        }
        return dao;
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, because the delete and VACUUM below block.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            writableDatabase.execSQL("DELETE FROM `DriveAccountModel`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The WAL checkpoint runs after the transaction ends, and VACUUM runs only outside a
            // transaction because SQLite rejects VACUUM inside one.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }
}
