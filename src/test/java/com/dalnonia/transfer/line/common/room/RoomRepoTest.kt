package com.dalnonia.transfer.line.common.room

import androidx.room.Room
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AccountItem
import unnamed.RoomRepoProvider

@RunWith(RobolectricTestRunner::class)
class RoomRepoTest {
    @Test
    fun schemaOpensAgainAndAnAccountRoundTrips() {
        val dao = RoomRepoProvider.get()!!.dao()
        dao.insert(AccountItem("a@gmail.com", null, "tk.1", 1L))
        dao.insert(AccountItem("a@gmail.com", "oauth", "tk.2", null))
        RoomRepoProvider.get()!!.close()
        // a second open of the same file checks the stored schema and identity hash
        val again = Room.databaseBuilder(RuntimeEnvironment.getApplication(), RoomRepo::class.java, "transfer.db")
            .allowMainThreadQueries().build()
        assertEquals(listOf(AccountItem("a@gmail.com", "oauth", "tk.2", null)), again.dao().listAccounts())
        again.close()
    }
}
