package us.zalnonix.promoters.ui

// Bundles the pending outbox counts for the queue line.
internal fun queueTriple(e: Int, p: Int, f: Int) = Triple(e, p, f)
