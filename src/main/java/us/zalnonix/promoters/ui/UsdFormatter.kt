/*
 * Formats cents as dollars with two decimals; for example, 1234 gives $12.34.
 */
package us.zalnonix.promoters.ui

object UsdFormatter : (Int) -> String {
    override fun invoke(c: Int) = "$" + "%.2f".format(c / 100.0)
}
