package us.zalnonix.promoters.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import us.zalnonix.promoters.App
import us.zalnonix.promoters.databinding.ActivityJobsBinding
import us.zalnonix.promoters.databinding.RowShowBinding
import us.zalnonix.promoters.net.JobOut

class JobsActivity : AppCompatActivity() {

    companion object {
        @Volatile
        var jumpToMine = false

        @Volatile
        var welcomeClosed = false
    }

    private lateinit var b: ActivityJobsBinding

    /**
     * Shows the referral card with the promoter's code, tally and share link when the account is
     * approved and has a referral link; hides it otherwise.
     */
    private fun referralCard() {
        val p = App.instance.prefs.config?.promoter
        val ref = p?.referral
        // The card stays hidden unless the account is approved and has a non-blank referral link.
        if (p == null || ref == null || ref.link.isBlank() || p.account_status != "approved") {
            b.referralCard.visibility = android.view.View.GONE
            return
        }
        // Falls back to "$25" when config or the key is missing; 2500 cents shows as "$25".
        val amount = App.instance.prefs.config?.scoring?.get("referral_bonus_cents")
            ?.let { String.format("$%.0f", it / 100) } ?: "$25"
        // Only positive counts are listed, so a fresh code yields an empty string and the progress
        // line is dropped.
        val progress = listOfNotNull(
            ref.signed_up?.takeIf { it > 0 }?.let { "$it signed up" },
            ref.finished?.takeIf { it > 0 }?.let { "$it finished" },
            ref.earned_cents?.takeIf { it > 0 }?.let { String.format("$%.0f earned", it / 100.0) },
        ).joinToString(" · ")
        b.referralText.text =
            "Know someone with their own vehicle? Earn $amount when they finish their first route." +
            "\nYour code: ${ref.code}" + if (progress.isNotBlank()) "\n$progress" else ""
        b.referralCard.visibility = android.view.View.VISIBLE

        val sharePhrase = "I'm putting out yard signs for Northfield Events' gun shows with their app — " +
            "one driving day in your own vehicle, up to \$500 a route plus gas money and a bonus. " +
            "You need an Android phone, a driver's license and your own vehicle. " +
            "Sign up with my link and you're set: ${ref.link}"

        b.referralShare.setOnClickListener {
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, sharePhrase)
                putExtra(Intent.EXTRA_SUBJECT, "Yard sign gig — Northfield Crew")
            }, "Share your link"))
        }
        // Long press copies just the link and returns true so the press is consumed.
        b.referralCard.setOnLongClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("referral link", ref.link))
            Toast.makeText(this, "Link copied", Toast.LENGTH_SHORT).show()
            true
        }
    }

    /**
     * Builds the plain header row that sits above one show's jobs: show name, place, date and the
     * distance to the nearest job, with the row's other parts hidden.
     */
    private fun showHeader(g: List<JobOut>): RowShowBinding {
        val sb = RowShowBinding.inflate(layoutInflater, b.list, false)
        // The group must be non-empty, and its show is taken from the first job.
        val show = g.first().show
        // Jobs without a distance are ignored; if none have one, the distance part is left out.
        val near = g.mapNotNull { it.miles }.minOrNull()
        sb.title.text = show?.name ?: "Show"
        sb.line1.text = listOfNotNull(
            listOfNotNull(show?.city, show?.state).joinToString(", ").ifBlank { null },
            show?.starts_on?.let { "show ${fmtDay(it)}" },
            near?.let { String.format("%.0f mi from you", it) },
        ).joinToString(" · ")
        sb.count.visibility = android.view.View.GONE
        sb.line2.visibility = android.view.View.GONE
        sb.action.visibility = android.view.View.GONE
        // Clearing the background and padding makes the row read as a plain header.
        sb.root.setBackgroundResource(0)
        sb.root.setPadding(0, 0, 0, 0)
        return sb
    }
}
