package unnamed

import androidx.room.Room
import com.dalnonia.transfer.line.TransferLineApp
import com.dalnonia.transfer.line.common.room.RoomRepo

/**
 * The app's database "transfer.db", built on first use for the running application. Queries may
 * run on the main thread, as the screens call the dao there.
 */
object RoomRepoProvider {
    private var app: TransferLineApp? = null
    private var repo: RoomRepo? = null

    @Synchronized
    fun get(): RoomRepo? {
        val current = TransferLineApp.getInstance() ?: return null
        if (app !== current) {
            repo = Room.databaseBuilder(current, RoomRepo::class.java, "transfer.db")
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build()
            app = current
        }
        return repo
    }
}
