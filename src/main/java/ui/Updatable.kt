package ui

/** Handed to TaskRunnable kind 18, which updates it. */
fun interface Updatable { fun update() }
