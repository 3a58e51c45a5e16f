package us.zalnonix.promoters.ui

import kotlin.math.abs

/**
 * Shows point amounts as USD, at 100 points to the dollar.
 * [depts] rewrites point amounts in text as dollars before it's shown.
 */
object Money {
    /**
     * The lookbehind skips digits inside words or after "$"; amounts too large for Int become $0.
     */
    private val ptsRe = Regex("""(?<![\w$])(-?\d[\d,]*)\s*(?:pts|points)\b""")
    /**
     * Applied after amounts: renaming "points" first would leave "50 pay" unconverted.
     */
    private val wordRe = Regex("""\b[Pp]oints\b""")

    fun usd(pts: Int): String = usd(pts.toLong())

    /**
     * For example, -150 gives "-$1.50".
     */
    fun usd(pts: Long): String = "${if (pts < 0) "-$" else "$"}${"%.2f".format(abs(pts) / 100.0)}"

    /** Whole dollars read cleanest (`$50` not `$50.00`). */
    fun tidy(pts: Int): String =
        if (pts % 100 == 0) "${if (pts < 0) "-$" else "$"}${abs(pts) / 100}" else usd(pts)

    /** Rewrite points in incoming copy as dollars. Also replaces the word
     * "Points" itself with "Pay", keeping its case. */
    fun depts(text: String): String = text
        .replace(ptsRe) { tidy(it.groupValues[1].replace(",", "").toIntOrNull() ?: 0) }
        .replace(wordRe) { if (it.value[0].isUpperCase()) "Pay" else "pay" }
}
