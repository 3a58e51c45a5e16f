package us.zalnonix.promoters.ui

import us.zalnonix.promoters.rules.Rules

// Combines the latest fix, status text and flag into one triple.
internal suspend fun combineFixStatus(fix: Rules.Fix, st: String, begin: Boolean): Triple<Rules.Fix, String, Boolean> =
    Triple(fix, st, begin)
