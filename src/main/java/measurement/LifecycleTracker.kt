/*
 * Tracks whether the app is backgrounded and how long a session spends in the foreground.
 */
package measurement

import java.util.Timer

/** Whether the app is in the background, and its session. */
class LifecycleTracker(host: MeasurementHost) : Component(host) {
    @Volatile var inBackground = false
    val sessionTracker = SessionTracker()
}

/** Counts the session's time in the foreground; [timer] ends the session when it runs out. */
class SessionTracker {
    /**
     * A daemon timer thread, so it never keeps the process alive on its own.
     */
    val timer = Timer("session", true)
    var engagedMillis = 0L
    private var start = 0L
    private var foreground = true
    /** Adds the time since the last update if it was spent in the foreground; [restart] counts from 0 again. */
    fun update(elapsedMillis: Long, foreground: Boolean, restart: Boolean) {
        // Starting from 0 in the foreground, updates at 1000 and 3000 add 1000 and then 2000; a
        // restart zeroes the total after adding, which drops that span.
        if (this.foreground) engagedMillis += elapsedMillis - start
        if (restart) engagedMillis = 0L
        start = elapsedMillis
        this.foreground = foreground
    }
}

/** Watches the activities and reports their transitions to [tracker]. */
class ActivityMonitor(val tracker: LifecycleTracker)

/** The app went to the background at [elapsedMillis] since boot, [timestampMillis] wall time. */
class BackgroundTransition(val source: ActivityMonitor, val elapsedMillis: Long, val timestampMillis: Long)
