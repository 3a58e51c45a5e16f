/*
 * Rebuilds the chat adapter's rows in reversed order with a day string before each new day,
 * toggles the empty view, and runs markThreadRead on the IO dispatcher only when unseen rows from
 * others exist.
 */
package us.zalnonix.promoters.ui

import android.view.View
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.data.FeedRow

// Lists rows oldest first, with a day header before the first row of each day
internal suspend fun ChatActivity.selectRows(list: List<FeedRow>, threadId: Int) {
    var lastDay = ""
    rows = list.reversed().fold(mutableListOf<Any>()) { acc, r ->
        val d = runCatching { dayFmt.format(Instant.parse(r.ts)) }.getOrDefault("")
        if (d != lastDay) { lastDay = d; acc += d }
        acc += r
        acc
    }
    adapter.notifyDataSetChanged()
    b.empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    if (list.any { !it.seen && !it.mine }) {
        withContext(Dispatchers.IO) { markThreadRead(threadId) }
    }
    seenLine()
}
