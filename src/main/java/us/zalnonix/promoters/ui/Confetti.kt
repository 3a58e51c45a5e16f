/*
 * Draws a timed burst of 90 rotating rectangles that fly up from near the top-center, fall under
 * gravity and fade out. onSizeChanged seeds the bits and starts the clock, so nothing animates
 * until the view is laid out. onDraw steps every bit and schedules the next frame until 1600 ms
 * pass, then detaches the view from its parent. burst adds a full-size instance to the given root.
 */
package us.zalnonix.promoters.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

// One-shot confetti burst that removes itself when done. About half the bits take the given color.
class Confetti(ctx: Context, private val color: Int) : View(ctx) {
    private class Bit(var x: Float, var y: Float, var vx: Float, var vy: Float, var rot: Float, var vr: Float, val w: Float, val h: Float, val c: Int)

    private val bits = ArrayList<Bit>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val life = 1600L
    private var start = 0L
    private var done = false

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val d = resources.displayMetrics.density
        bits.clear()
        val ox = w / 2f
        val oy = h * 0.38f
        repeat(90) {
            // Angles between -π and 0 give a negative sine, so every bit starts out moving upward,
            // since screen y grows downward.
            val a = Random.nextDouble(-Math.PI, 0.0)
            val sp = (Random.nextDouble(260.0, 760.0) * d).toFloat()
            bits += Bit(
                ox, oy,
                (cos(a) * sp).toFloat(), (sin(a) * sp).toFloat(),
                Random.nextFloat() * 360f, (Random.nextFloat() * 720 - 360),
                (Random.nextDouble(5.0, 11.0) * d).toFloat(), (Random.nextDouble(3.0, 7.0) * d).toFloat(),
                if (Random.nextBoolean()) color else listOf(0xFFF5C518.toInt(), 0xFFFFFFFF.toInt(), 0xFF22C55E.toInt()).random()
            )
        }
        start = System.currentTimeMillis()
        postInvalidateOnAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        val t = (System.currentTimeMillis() - start).coerceAtLeast(1L)
        if (t > life) {
            // Removal is posted rather than done inside onDraw, and done stops a later frame from
            // posting it again.
            if (!done) { done = true; post { (parent as? ViewGroup)?.removeView(this) } }
            return
        }
        // Each frame advances by a fixed 1/60 s step, not by the real time since the last frame.
        val dt = 1f / 60f
        val grav = (resources.displayMetrics.density * 1800f)
        // Alpha fades linearly over the last 400 ms. At t = 1400, fade = 200/400 = 0.5, which
        // gives alpha 127.
        val fade = if (t > life - 400) (life - t) / 400f else 1f
        for (b in bits) {
            b.vy += grav * dt; b.x += b.vx * dt; b.y += b.vy * dt; b.rot += b.vr * dt
            b.vx *= 0.985f
            paint.color = b.c; paint.alpha = (255 * fade).toInt()
            canvas.save(); canvas.translate(b.x, b.y); canvas.rotate(b.rot)
            canvas.drawRect(-b.w / 2, -b.h / 2, b.w / 2, b.h / 2, paint)
            canvas.restore()
        }
        postInvalidateOnAnimation()
    }

    companion object {
        fun burst(root: ViewGroup, color: Int) {
            val v = Confetti(root.context, color)
            root.addView(v, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }
}
