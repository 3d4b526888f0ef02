package ui

/** Handed to TaskRunnable kind 17, which refreshes it. */
fun interface Refreshable { fun refresh() }
