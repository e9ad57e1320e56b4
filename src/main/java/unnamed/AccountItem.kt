package unnamed

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One signed-in Google account, a row of DriveAccountModel. The columns match RoomRepo_Impl's
 * schema: account is the key, the others may be null.
 */
@Entity(tableName = "DriveAccountModel")
data class AccountItem(
    @PrimaryKey @ColumnInfo(name = "account") val email: String,
    @ColumnInfo(name = "oauth") val name: String?,
    @ColumnInfo(name = "token") val token: String?,
    @ColumnInfo(name = "update_time") val timestamp: Long?
) {
    fun getAccountName() = email
}
