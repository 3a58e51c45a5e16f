package us.zalnonix.promoters.ui

// True for instruction texts that start with one of the known maneuver prefixes.
internal object ManeuverPrefixFilter : (String) -> Boolean {
    /**
     * Case-sensitive prefix match; "Continue" has no trailing space, so "Continuing" also matches.
     */
    override fun invoke(s: String) = s.startsWith("In ") || s.startsWith("Turn ") ||
        s.startsWith("Heads up") || s.startsWith("Bear ") || s.startsWith("Keep ") ||
        s.startsWith("Continue") || s.startsWith("Take ") || s.startsWith("Enter ") ||
        s.startsWith("Exit ") || s.startsWith("Make ")
}
