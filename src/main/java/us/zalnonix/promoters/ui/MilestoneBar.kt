package us.zalnonix.promoters.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import us.zalnonix.promoters.rules.Milestones

/**
 * Progress bar for the day's sign count: fills toward the daily goal with milestone ticks.
 * Past the goal it switches to beast mode, where the bar refills every quarter of the target.
 */
class MilestoneBar @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    var placed = 0
    var target = 100

    /**
     * Use this rather than setting the fields directly, because it redraws and keeps target at
     * least 1 so the divisions below never divide by zero.
     */
    fun set(placed: Int, target: Int) {
        this.placed = placed
        this.target = target.coerceAtLeast(1)
        invalidate()
    }

    private val bg = Paint().apply { color = 0x33FFFFFF }
    private val fill = Paint().apply { color = 0xFFF5C518.toInt() }            // run to goal
    private val beast = Paint().apply { color = 0xFFF97316.toInt() }           // beast mode
    private val tick = Paint().apply { color = 0xCC0D0D0F.toInt(); strokeWidth = 3f } // unfired milestone
    private val done = Paint().apply { color = 0xFF22C55E.toInt(); strokeWidth = 3f } // fired milestone

    override fun onDraw(c: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        c.drawRoundRect(0f, 0f, w, h, h / 2, h / 2, bg)
        val beastMode = Milestones.beast(placed, target)
        val frac = when {
            beastMode -> {
                // With target 100 the band is 25, so placed 130 gives (30 % 25) / 25 = 0.2.
                val band = target / 4f                    // refills every quarter of the target
                ((placed - target) % band) / band
            }
            else -> placed.toFloat() / target
        }.coerceIn(0f, 1f)
        // On an exact band boundary the remainder is 0, so the bar is drawn full instead of empty.
        // For example, placed 150 with target 100 shows full.
        c.drawRoundRect(0f, 0f, w * if (beastMode && frac == 0f) 1f else frac, h,
            h / 2, h / 2, if (beastMode) beast else fill)
        // Milestone ticks only inside the normal run — they already fired in beast mode.
        if (!beastMode) {
            for (m in Milestones.list(target, 1.0)) {
                val x = (w * m.fraction).toFloat()
                // A tick turns green once placed reaches that milestone's sign count.
                c.drawLine(x, 0f, x, h, if (placed >= m.signs) done else tick)
            }
        }
    }
}
