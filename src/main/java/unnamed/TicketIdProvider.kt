package unnamed

import android.content.Context

/** Numbers the feedback tickets of this install: 1, 2, 3… kept in preferences. */
object TicketIdProvider {
    fun instance() = this

    fun nextId(ctx: Context): Int {
        val sp = ctx.getSharedPreferences("ticket_id", Context.MODE_PRIVATE)
        val id = sp.getInt("last", 0) + 1
        sp.edit().putInt("last", id).apply()
        return id
    }
}
