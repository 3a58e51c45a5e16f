package us.zalnonix.promoters.ui

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.zalnonix.promoters.App

/** "Just-earned a bonus" check. Fetches earnings, finds a job with a newly-earned bonus
 * (bonus_booked_cents > 0 and not already seen), marks it seen, then shows the celebration. */
object BonusCheck {
  /** Throttle: time of the last check. */
  private var lastAt = 0L

  fun run(a: AppCompatActivity, minGapMs: Long = 0) {
    val app = App.getInstance()
    val p = app.prefs
    if (!p.isLoggedIn()) return
    val now = System.currentTimeMillis()
    // With the default minGapMs of 0, every call passes this check.
    if (now - lastAt < minGapMs) return
    // This is stamped before the fetch, so a failed or empty fetch still counts toward the
    // throttle.
    lastAt = now
    a.lifecycleScope.launch {
      val hit = withContext(Dispatchers.IO) {
        // Any network or parsing failure yields null, and the check ends without showing anything.
        // At most one job is shown per run.
        runCatching {
          app.api.earnings().jobs.firstOrNull { it.bonus_booked_cents > 0 && !p.bonusSeen(it.id) }
        }.getOrNull()
      } ?: return@launch
      // The job is marked seen before the screen opens, so the same bonus is never celebrated
      // twice.
      p.markBonusSeen(hit.id)
      val held = hit.payouts.any { it.kind == "bonus" && it.status == "held" }
      a.startActivity(
        Intent(a, BonusActivity::class.java)
          .putExtra("job_id", hit.id).putExtra("cents", hit.bonus_booked_cents)
          .putExtra("show", hit.show?.name ?: "").putExtra("kind", hit.kind)
          .putExtra("of", hit.sign_count).putExtra("score", hit.qa_score ?: 100)
          .putExtra("held", held)
      )
    }
  }
}
