package us.zalnonix.promoters.ui

// True for turn-by-turn maneuver text, recognised by its leading keywords.
private val isManeuverText: (String) -> Boolean = {
        it.startsWith("In ") || it.startsWith("Turn ") || it.startsWith("Heads up") ||
            it.startsWith("Bear ") || it.startsWith("Keep ") || it.startsWith("Continue") ||
            it.startsWith("Take ") || it.startsWith("Enter ") || it.startsWith("Exit ") ||
            it.startsWith("Make ")
    }
