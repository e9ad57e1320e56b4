package unnamed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Stored Google accounts. DriveAccountDaoImpl implements it by hand.
 */
@Dao
interface DriveAccountDao {
    @Query("SELECT * FROM DriveAccountModel")
    fun listAccounts(): List<AccountItem>

    /** Replaces a stored row with the same account. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: AccountItem)
}
