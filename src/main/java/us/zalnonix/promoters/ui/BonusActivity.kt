package us.zalnonix.promoters.ui

import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import us.zalnonix.promoters.App
import us.zalnonix.promoters.R

/**
 * The "you earned a bonus" celebration BonusCheck opens with the job's extras (job_id, cents, show,
 * kind, of, score, held). OK closes it; the next unseen bonus shows on the next check.
 */
class BonusActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = resources.displayMetrics.density
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding((24 * d).toInt(), (24 * d).toInt(), (24 * d).toInt(), (24 * d).toInt())
        }
        fun line(t: String, size: Float, color: Int) = col.addView(TextView(this).apply {
            text = t; textSize = size; setTextColor(getColor(color)); gravity = Gravity.CENTER
            setPadding(0, (8 * d).toInt(), 0, 0)
        })
        val kind = if (intent.getStringExtra("kind") == "pickup") "pickup" else "placement"
        line("BONUS!", 34f, R.color.bk_gold)
        line(Money.tidy(intent.getIntExtra("cents", 0)), 48f, R.color.bk_green)
        line("for your $kind at ${intent.getStringExtra("show").orEmpty()}", 17f, R.color.bk_gold)
        line("${intent.getIntExtra("of", 0)} signs · ${intent.getIntExtra("score", 100)} of 100 passed", 15f, R.color.bk_muted)
        // A held bonus is paid with the rest of the pay once the signs are picked up.
        if (intent.getBooleanExtra("held", false))
            line("It's held until your signs are picked up and returned, then paid with the rest.", 15f, R.color.bk_muted)
        col.addView(Button(this).apply { text = "OK"; setOnClickListener { finish() } })
        val root = FrameLayout(this).apply { addView(col) }
        setContentView(root)
        Confetti.burst(root, getColor(R.color.bk_gold))
        Cues.fanfare(App.instance.prefs.soundCues)
    }
}
