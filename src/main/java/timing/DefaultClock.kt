package timing

/** The system clock; callers check it is set, then read System.currentTimeMillis(). */
class DefaultClock
