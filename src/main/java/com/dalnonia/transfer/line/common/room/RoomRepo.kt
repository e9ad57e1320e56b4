/*
 * Room database holding the AccountItem table at schema version 44, using RoomTypeConverters for
 * column types. Room generates the body of dao(); changing AccountItem's columns needs a version
 * change.
 */
package com.dalnonia.transfer.line.common.room

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import unnamed.AccountItem
import unnamed.DriveAccountDao
import unnamed.RoomTypeConverters

@Database(entities = [AccountItem::class], version = 44, exportSchema = false)
@TypeConverters(RoomTypeConverters::class)
abstract class RoomRepo: RoomDatabase() {
    abstract fun dao(): DriveAccountDao
}
