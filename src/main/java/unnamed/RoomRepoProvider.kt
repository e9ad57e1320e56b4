package unnamed

import androidx.room.Room
import com.dalnonia.transfer.line.TransferLineApp
import com.dalnonia.transfer.line.common.room.RoomRepo

/**
 * The app's database "transfer.db", built on first use. Queries may run on the main thread, as the
 * screens call the dao there.
 */
object RoomRepoProvider {
    private val repo: RoomRepo? by lazy {
        TransferLineApp.getInstance()?.let {
            Room.databaseBuilder(it, RoomRepo::class.java, "transfer.db")
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build()
        }
    }

    fun get(): RoomRepo? = repo
}
