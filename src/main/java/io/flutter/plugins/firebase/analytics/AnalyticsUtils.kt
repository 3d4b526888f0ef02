/*
 * Small helpers that share no state and can be called in any order. They cover an integer-code
 * check, hash-combining steps, string and StringBuilder concatenation shortcuts, zero checks that
 * throw NullPointerException, wrappers that hand a Failure or Empty to a ResultCallback inside an
 * Outcome, and mappings from 1-based integer codes to constant names.
 */
package io.flutter.plugins.firebase.analytics

import callbacks.ResultCallback

import core.Logger

import io.flutter.plugins.webviewflutter.AndroidWebKitError

import results.Empty
import results.Failure
import results.Outcome

/**
 * True only for 3, 4 and 6, which valueTypeName below maps to INTEGER_VALUE, DOUBLE_VALUE and
 * STRING_VALUE.
 */
fun isTargetType(type: Int): Boolean = type == 3 || type == 4 || type == 6

/**
 * Adds the Boolean hash and then multiplies, so hash 1, multiplier 31 and true (hash 1231) give (1
 * + 1231) * 31 = 38192. Int overflow wraps silently.
 */
fun hashCombineBoolean(hash: Int, multiplier: Int, flag: Boolean): Int {
    return (hash + flag.hashCode()) * multiplier
}

/**
 * Long.hashCode folds the high and low 32 bits, so value 5 hashes to 5 and hash 0 with multiplier
 * 31 gives 155. The multiplier is the last argument here but the middle one in hashCombineBoolean.
 */
fun hashCombineLong(hash: Int, value: Long, multiplier: Int): Int {
    return (hash + value.hashCode()) * multiplier
}

fun createWebKitErrorResult(code: String, message: String, details: String): Failure {
    return Logger.createFailure(AndroidWebKitError(code, message, details))
}

fun newClassCastException(o: Any): ClassCastException {
    // Only dereferences o, so a null argument fails before the exception is built. The returned
    // exception carries no message.
    o.javaClass
    return ClassCastException()
}

fun concatWithChar(c: Char, s: String, s1: String): String {
    // The char goes last, so ('!', "a", "b") gives "ab!".
    return StringBuilder(s).append(s1).append(c).toString()
}

fun concatWithInt(value: Int, s: String): String {
    return StringBuilder(s).append(value).toString()
}

/**
 * A space is appended only between elements, so ["a", "b"] gives "a b" and an empty iterable gives
 * "". Any element that is not a CharSequence fails the cast below.
 */
fun joinWithSpaces(iterable: Iterable<*>): String {
    val stringBuilder = StringBuilder()
    val iterator = iterable.iterator()
    if (iterator.hasNext()) {
        while (true) {
            val obj = iterator.next()
            stringBuilder.append(obj as CharSequence)
            if (!iterator.hasNext()) break
            stringBuilder.append(" ")
        }
    }
    return stringBuilder.toString()
}

fun concatStrings(s: String, s1: String): String {
    return s + s1
}

fun concatThreeStrings(s: String, s1: String, s2: String): String {
    return s + s1 + s2
}

fun concatFourStrings(s: String, s1: String, s2: String, s3: String): String {
    return StringBuilder(s).append(s1).append(s2).append(s3).toString()
}

fun appendClassName(builder: StringBuilder, c: Class<*>): String {
    // canonicalName is null for local and anonymous classes, and StringBuilder then appends the
    // text "null".
    builder.append(c.canonicalName)
    return builder.toString()
}

/**
 * Mutates the caller's builder and also returns its full contents, including anything it held
 * before.
 */
fun appendThreeStrings(builder: StringBuilder, s: String, s1: String, s2: String): String {
    builder.append(s)
    builder.append(s1)
    builder.append(s2)
    return builder.toString()
}

fun appendListAndChar(builder: StringBuilder, list: List<*>, c: Char): String {
    // The list is appended through its toString, e.g. "[a, b]".
    builder.append(list)
    builder.append(c)
    return builder.toString()
}

/**
 * Returns the builder rather than a String, so callers can keep appending.
 */
fun newStringBuilderWithInt(value: Int, s: String, s1: String): StringBuilder {
    return StringBuilder(s).append(value).append(s1)
}

fun newStringBuilderWithLong(value: Long, s: String, s1: String): StringBuilder {
    return StringBuilder(s).append(value).append(s1)
}

/**
 * Treats zero as the null marker and throws a message-less NullPointerException.
 */
fun checkNotZero(value: Int) {
    if (value == 0) {
        throw NullPointerException()
    }
}

/**
 * The message is appended after "parameter ", so "name" yields "...parameter name".
 */
fun checkNotZeroWithMessage(value: Int, message: String) {
    if (value == 0) {
        throw NullPointerException("Parameter specified as non-null is null: parameter " + message)
    }
}

/**
 * Wraps the failure in an Outcome and invokes the callback once, synchronously.
 */
fun invokeWithFailure(result: Failure, callback: ResultCallback) {
    callback.invoke(Outcome(result))
}

fun invokeWithUnit(result: Empty, callback: ResultCallback) {
    callback.invoke(Outcome(result))
}

/**
 * Codes run 1 to 16. Any other value, including 0, returns the four-letter string "null", not a
 * null reference.
 */
fun valueTypeName(type: Int): String {
    return when (type) {
        1 -> "NULL_VALUE"
        2 -> "BOOLEAN_VALUE"
        3 -> "INTEGER_VALUE"
        4 -> "DOUBLE_VALUE"
        5 -> "TIMESTAMP_VALUE"
        6 -> "STRING_VALUE"
        7 -> "BYTES_VALUE"
        8 -> "REFERENCE_VALUE"
        9 -> "GEO_POINT_VALUE"
        10 -> "ARRAY_VALUE"
        11 -> "MAP_VALUE"
        12 -> "FIELD_REFERENCE_VALUE"
        13 -> "VARIABLE_REFERENCE_VALUE"
        14 -> "FUNCTION_VALUE"
        15 -> "PIPELINE_VALUE"
        16 -> "VALUETYPE_NOT_SET"
        else -> "null"
    }
}

/**
 * Codes 1 to 6 map to names; anything else returns the string "null".
 */
fun networkTypeName(type: Int): String {
    return when (type) {
        1 -> "NOT_REQUIRED"
        2 -> "CONNECTED"
        3 -> "UNMETERED"
        4 -> "NOT_ROAMING"
        5 -> "METERED"
        6 -> "TEMPORARILY_UNMETERED"
        else -> "null"
    }
}

/**
 * Same pattern: 1 to 6 map to state names, and other values give the string "null".
 */
fun workStateName(state: Int): String {
    return when (state) {
        1 -> "ENQUEUED"
        2 -> "RUNNING"
        3 -> "SUCCEEDED"
        4 -> "FAILED"
        5 -> "BLOCKED"
        6 -> "CANCELLED"
        else -> "null"
    }
}
