/*
 * Shows one chat thread at a time as a list of day headers and messages, with tabs for the team
 * chat and the server's threads. The selected tab's id goes into the shown flow. While the screen
 * is started, that flow switches which thread's rows are collected from the local feed table, and
 * a second collector turns per-thread unread counts into tab labels. Every send button goes
 * through trySend, which turns a failed post into a toast. Threads, the seen line and the job's
 * stops are loaded once at creation.
 */
package us.zalnonix.promoters.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App
import us.zalnonix.promoters.R
import us.zalnonix.promoters.ScreenMirror
import us.zalnonix.promoters.data.FeedRow
import us.zalnonix.promoters.databinding.ActivityChatBinding
import us.zalnonix.promoters.databinding.RowChatBinding
import us.zalnonix.promoters.databinding.RowDayBinding
import us.zalnonix.promoters.location.LocationService
import us.zalnonix.promoters.net.Api

/**
 * Chat with the office: the team chat (thread 0) and the threads the server lists, each tab with its
 * unread count. The open thread is marked read while it is on screen.
 */
class ChatActivity : AppCompatActivity() {
    val app: App get() = App.instance
    lateinit var b: ActivityChatBinding

    // The thread on screen; 0 = the team chat.
    var cur = 0
    // Day headers (String) and messages (FeedRow), in the order shown.
    var rows: List<Any> = emptyList()
    // In the phone's zone: without one, formatting an Instant throws.
    val dayFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE d MMMM").withZone(ZoneId.systemDefault())
    private val timeFmt = DateTimeFormatter.ofPattern("h:mm a").withZone(ZoneId.systemDefault())

    private var threads: List<Api.ThreadOut> = emptyList()
    private var unseen: Map<Int, Int> = emptyMap()
    /**
     * Thread id whose rows are collected; it is set only from the tab listener.
     */
    private val shown = MutableStateFlow(0)
    // (stop rank, spot id, label) of the current job's stops, for stop posts.
    private var stops: List<Triple<Int, Int, String>> = emptyList()
    private val quick = listOf("On my way", "Running late", "Done here", "Need more signs", "Call me")

    val adapter = object : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(i: Int) = rows[i]
        override fun getItemId(i: Int) = i.toLong()
        override fun getViewTypeCount() = 2
        // Day headers are type 0 and messages type 1, so a recycled view handed to getView always
        // matches the row's kind before bind.
        override fun getItemViewType(i: Int) = if (rows[i] is String) 0 else 1
        override fun getView(i: Int, cv: View?, parent: ViewGroup): View {
            val r = rows[i]
            if (r is String) {
                val d = if (cv == null) RowDayBinding.inflate(layoutInflater, parent, false) else RowDayBinding.bind(cv)
                d.root.text = r
                return d.root
            }
            r as FeedRow
            val row = if (cv == null) RowChatBinding.inflate(layoutInflater, parent, false) else RowChatBinding.bind(cv)
            row.root.gravity = if (r.mine) Gravity.END else Gravity.START
            row.bubble.setBackgroundColor(getColor(if (r.mine) R.color.bk_line else R.color.bk_surface))
            row.author.text = if (r.mine) "You" else r.author
            // Stop posts show their rank and spot: rank 3, spot 17 and text Blocked read "Stop 3 ·
            // spot 17: Blocked", and a missing rank shows "?".
            row.text.text = if (r.kind == "stop") "Stop ${r.stopRank ?: "?"}${r.spotId?.let { " · spot $it" } ?: ""}: ${r.text}"
                            else r.text
            val at = if (r.kind == "location" && r.lat != null && r.lon != null) "${r.lat},${r.lon}" else null
            // Joins the time in the phone's zone, the show name only for items from another show,
            // and a map hint for location posts, separated by dots.
            row.meta.text = listOfNotNull(
                runCatching { timeFmt.format(Instant.parse(r.ts)) }.getOrDefault(""),
                r.show.takeIf { !r.sameShow && it.isNotBlank() },
                at?.let { "📍 open the map" },
            ).joinToString(" · ")
            // A null listener on rows without a location clears one left on a recycled bubble.
            row.bubble.setOnClickListener(at?.let { ll -> View.OnClickListener {
                // Hands lat,lon to whatever map app takes geo links; with none installed, the
                // failed start is swallowed.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$ll?q=$ll"))) }
            } })
            return row.root
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityChatBinding.inflate(layoutInflater); setContentView(b.root)
        title = "Chat"
        b.list.adapter = adapter
        tabs()
        b.threads.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val id = tab.tag as Int
                // Rebuilding the tabs reselects the current one; this check keeps that from
                // setting state again.
                if (id != cur) { cur = id; shown.value = id }
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        b.send.setOnClickListener {
            val text = b.input.text.toString().trim()
            // The input is cleared before sending, so a failed post isn't put back in the box.
            if (text.isEmpty()) return@setOnClickListener
            b.input.text.clear()
            trySend { sendChat(this, text) }
        }
        quick.forEach { q -> b.quick.addView(Chip(this).apply { text = q; setOnClickListener { trySend { sendQuickChat(this@ChatActivity, q) } } }) }
        b.location.setOnClickListener {
            val fix = LocationService.latest.value
            // latest is null until the first GPS fix arrives.
            if (fix == null) Toast.makeText(this, "No GPS fix yet; try again in a moment.", Toast.LENGTH_LONG).show()
            else trySend { sendLocation(this, "📍 My location", fix) }
        }
        b.stop.setOnClickListener {
            val text = b.input.text.toString().trim()
            if (text.isEmpty()) { Toast.makeText(this, "Type the note first, then pick its stop.", Toast.LENGTH_LONG).show(); return@setOnClickListener }
            ScreenMirror.track(MaterialAlertDialogBuilder(this)
                .setTitle("Which stop?")
                .setItems(stops.map { "Stop ${it.first} · ${it.third}" }.toTypedArray()) { _, i ->
                    b.input.text.clear()
                    // The index matches stops because the dialog items were built from that list
                    // in the same order.
                    trySend { sendStopPost(text, LocationService.latest.value, stops[i]) }
                }
                .setNegativeButton("Cancel", null)
                .show())
        }

        lifecycleScope.launch {
            // A failed fetch leaves only the team chat tab; id 0 is dropped because that tab is
            // always added first.
            threads = runCatching { withContext(Dispatchers.IO) { app.api.threads() } }.getOrDefault(emptyList())
                .filter { it.id != 0 }
            // tabs() rebuilds here when the fetch added threads, since the tab count no longer
            // matches.
            tabs(); seenLine()
            syncFeed(this@ChatActivity)
            val job = app.prefs.currentJobId
            // Stops are sorted by rank and labelled by place, or by road when the place is blank;
            // any failure leaves none and hides the stop button.
            if (job > 0) stops = runCatching { withContext(Dispatchers.IO) { app.api.jobSpots(job) } }.getOrNull()
                ?.spots?.sortedBy { it.rank }?.map { Triple(it.rank, it.id, it.stop_place.ifBlank { it.road }) } ?: emptyList()
            b.stop.visibility = if (stops.isEmpty()) View.GONE else View.VISIBLE
        }
        // Only while on screen, so nothing is marked read unseen.
        lifecycleScope.launch {
            // Both collectors stop when the screen leaves STARTED and resume when it returns.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { app.db.dao().unseenByThread().collect { l -> unseen = l.associate { it.threadId to it.n }; tabs() } }
                // collectLatest drops the previous thread's collection when the tab changes, so
                // rows from two threads never mix.
                shown.collectLatest { t -> app.db.dao().feedFor(t).collect { selectRows(it, t) } }
            }
        }
    }

    /** The tabs: the team chat, then the server's threads, each with its unread count. */
    private fun tabs() {
        val ids = listOf(0) + threads.map { it.id }
        // Tabs are rebuilt only when their count differs; otherwise only their labels change.
        if (b.threads.tabCount != ids.size) {
            b.threads.removeAllTabs()
            ids.forEach { b.threads.addTab(b.threads.newTab().setTag(it), it == cur) }
        }
        for (i in 0 until b.threads.tabCount) {
            val tab = b.threads.getTabAt(i) ?: continue
            val id = tab.tag as Int
            val n = unseen[id] ?: 0
            // For example, thread 5 with a blank title and 2 unread messages reads "Office · 2".
            val name = if (id == 0) "Team chat" else threads.firstOrNull { it.id == id }?.title?.ifBlank { null } ?: "Office"
            tab.text = if (n > 0) "$name · $n" else name
        }
    }

    // A send that fails stays queued for the next sync; say so.
    private fun trySend(send: suspend () -> Unit) = lifecycleScope.launch {
        try { send() } catch (e: Exception) {
            // Rethrows cancellation so that leaving the screen isn't reported as a failed send.
            if (e is CancellationException) throw e
            Toast.makeText(this@ChatActivity, "Not sent yet (${e.message}); it goes out with the next sync.", Toast.LENGTH_LONG).show()
        }
    }

    /** The thread on screen has unseen messages from others: seen here and read at the office. */
    suspend fun markThreadRead(threadId: Int) { markThreadSeenAndRead(this, threadId) }

    /** "Seen" once the office has read the thread after my last message there, else "Sent". */
    suspend fun seenLine() {
        val t = threads.firstOrNull { it.id == cur }
        // The team chat is not in threads, so on that tab t is null and the line is hidden.
        val mine = t?.let { readLastMineTs(this, it) }
        b.seen.visibility = if (mine == null) View.GONE else View.VISIBLE
        // Shows "Seen" when the office's read time is at or after my last message in the thread.
        if (t != null && mine != null) b.seen.text = if (t.read_ts >= mine) "Seen" else "Sent"
    }
}
