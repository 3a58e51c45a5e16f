/*
 * Runs stopNoteInBackground on the IO dispatcher, suspending the caller until it finishes.
 */
package us.zalnonix.promoters.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import us.zalnonix.promoters.rules.Rules

internal suspend fun MainActivity.stopNoteOnIo(text: String, me: Rules.Fix?, i: Int, c: MainActivity.Cand) {
        withContext(Dispatchers.IO) { stopNoteInBackground(text, me, i, c) }
    }
