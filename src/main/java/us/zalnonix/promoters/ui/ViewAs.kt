package us.zalnonix.promoters.ui

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import us.zalnonix.promoters.App
import us.zalnonix.promoters.R
import us.zalnonix.promoters.ScreenMirror
import us.zalnonix.promoters.net.ConfigOut
import us.zalnonix.promoters.net.PromoterRow

/**
 * The office looking at the app as one promoter sees it. [pick] (office menu) swaps in a view-as
 * session and opens the jobs screen; [banner] marks every such screen, and its Exit puts the
 * office's own session back.
 */
object ViewAs {
    /** Where the office's own session waits while it views as someone else. */
    private const val KEPT = "view_as_office"

    fun pick(a: AppCompatActivity) {
        val app = App.instance
        a.lifecycleScope.launch {
            val people = runCatching { withContext(Dispatchers.IO) { app.api.promoters() } }.getOrElse {
                Toast.makeText(a, "Couldn't load the promoters: ${it.message}", Toast.LENGTH_LONG).show()
                return@launch
            }.filter { it.active }
            val dlg = MaterialAlertDialogBuilder(a)
                .setTitle("View the app as…")
                .setItems(people.map { it.name }.toTypedArray()) { _, i -> start(a, people[i]) }
                .setNegativeButton("Cancel", null)
                .show()
            ScreenMirror.track(dlg)
        }
    }

    private fun start(a: AppCompatActivity, p: PromoterRow) {
        val app = App.instance
        val prefs = app.prefs
        a.lifecycleScope.launch {
            val out = runCatching { withContext(Dispatchers.IO) { app.api.viewAs(p.id) } }.getOrElse {
                Toast.makeText(a, "Couldn't view as ${p.name}: ${it.message}", Toast.LENGTH_LONG).show()
                return@launch
            }
            // Kept only when not already viewing, so switching person still returns to the office.
            if (prefs.viewAsName.isBlank()) a.getSharedPreferences(KEPT, Context.MODE_PRIVATE).edit()
                .putString("sessionToken", prefs.sessionToken).putInt("promoterId", prefs.promoterId)
                .putString("promoterName", prefs.promoterName)
                .putString("config", prefs.config?.let { Json.encodeToString(ConfigOut.serializer(), it) })
                .apply()
            prefs.sessionToken = out.session_token; prefs.promoterId = out.promoter.id
            prefs.promoterName = out.promoter.name; prefs.viewAsName = out.promoter.name
            // The jobs screen reads who it shows from the config, so it is that promoter's.
            prefs.config = runCatching { withContext(Dispatchers.IO) { app.api.config() } }.getOrNull()
            a.startActivity(Intent(a, JobsActivity::class.java))
        }
    }

    /** A strip "Viewing as <name>" with Exit above the screen's content, while viewing as someone. */
    fun banner(a: AppCompatActivity) {
        val name = App.instance.prefs.viewAsName
        if (name.isBlank()) return
        val content = a.findViewById<ViewGroup>(android.R.id.content)
        val page = content.getChildAt(0)
        content.removeView(page)
        val d = a.resources.displayMetrics.density
        val strip = LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(a.getColor(R.color.bk_gold))
            setPadding((12 * d).toInt(), 0, 0, 0)
            addView(TextView(a).apply { text = "Viewing as $name"; setTextColor(a.getColor(R.color.bk_on_gold)) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Button(a).apply { text = "Exit"; setOnClickListener { exit(a) } })
        }
        content.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            addView(strip)
            addView(page, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
    }

    private fun exit(a: AppCompatActivity) {
        val prefs = App.instance.prefs
        val kept = a.getSharedPreferences(KEPT, Context.MODE_PRIVATE)
        prefs.sessionToken = kept.getString("sessionToken", "").orEmpty()
        prefs.promoterId = kept.getInt("promoterId", 0)
        prefs.promoterName = kept.getString("promoterName", "").orEmpty()
        prefs.config = kept.getString("config", null)?.let { Json.decodeFromString(ConfigOut.serializer(), it) }
        prefs.viewAsName = ""
        kept.edit().clear().apply()
        a.startActivity(Intent(a, AdminActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        a.finish()
    }
}
