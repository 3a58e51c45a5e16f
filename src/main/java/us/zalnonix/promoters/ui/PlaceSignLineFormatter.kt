package us.zalnonix.promoters.ui

import us.zalnonix.promoters.rules.Rules

/** one "what you earned" line: label: detail  ->  factor */
val PlaceSignLineFormatter: (Rules.Scoring.Line) -> CharSequence = { l -> "${l.label}: ${l.detail}".trimEnd(':', ' ') + "  →  ${l.factor}" }
