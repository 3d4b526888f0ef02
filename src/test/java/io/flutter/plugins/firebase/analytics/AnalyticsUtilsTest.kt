/*
 * Pins down small helper functions from the results package. They cover type-code filtering and
 * hash combining. They also cover string building, failure results with callbacks, nonzero checks
 * and name lookup tables. Each test asserts exact outputs, including the edge cases at both ends
 * of the tables.
 */
package io.flutter.plugins.firebase.analytics

import io.flutter.plugins.webviewflutter.AndroidWebKitError
import org.junit.Assert.*
import org.junit.Test
import results.*

class AnalyticsUtilsTest {

    // Of -1 through 7, only 3, 4 and 6 count as target types.
    @Test fun typeCodes() = assertEquals(listOf(3, 4, 6), (-1..7).filter(::isTargetType))

    @Test fun hashSteps() {
        // Both boolean outcomes are pinned for hash 1 with multiplier 31, so true and false must
        // combine differently.
        assertEquals(listOf(38192, 1238 * 31), listOf(true, false).map { hashCombineBoolean(1, 31, it) })
        // For 5 the expected value is (1 + 5) × 31, and for 1 shl 32 it is (1 + 1) × 31, so the
        // high word is folded in rather than dropped.
        assertEquals(listOf(6 * 31, 2 * 31), listOf(5L, 1L shl 32).map { hashCombineLong(1, it, 31) })
    }

    @Test fun stringBuilding() {
        assertEquals("ab!|n=3|abc|abcd", listOf(concatWithChar('!', "a", "b"), concatWithInt(3, "n="),
            concatStrings("a", "bc"), concatThreeStrings("a", "b", "c") + "d").joinToString("|"))
        assertEquals("a b|", joinWithSpaces(listOf("a", "b")) + "|" + joinWithSpaces(listOf<String>()))
        // A non-string element fails with ClassCastException.
        assertThrows(ClassCastException::class.java) { joinWithSpaces(listOf(1)) }
        // String's class appends java.lang.String, while an anonymous class appends the text null.
        assertEquals("x:java.lang.Stringnull", appendClassName(StringBuilder("x:"), String::class.java) + appendClassName(StringBuilder(), object {}.javaClass))
        assertEquals("abcd[1];", appendListAndChar(StringBuilder(appendThreeStrings(StringBuilder(concatFourStrings("", "", "", "a")), "b", "c", "d")), listOf(1), ';'))
        assertEquals("a7b|a8b", "${newStringBuilderWithInt(7, "a", "b")}|${newStringBuilderWithLong(8L, "a", "b")}")
    }

    @Test fun failuresAndCallbacks() {
        val failure = createWebKitErrorResult("c", "m", "d")
        val error = failure.exception as AndroidWebKitError
        assertEquals(listOf("c", "m", "d"), listOf(error.code, error.message, error.details))
        // newClassCastException carries no message.
        assertNull(newClassCastException(1).message)
        val got = ArrayList<Any?>()
        invokeWithFailure(failure) { got += it.value }
        // Both helpers pass the given result to the block unchanged.
        invokeWithUnit(Empty.INSTANCE) { got += it.value }
        assertEquals(listOf(failure, Empty.INSTANCE), got)
    }

    @Test fun zeroChecks() {
        checkNotZero(1)
        checkNotZeroWithMessage(-1, "count")
        // Zero throws NullPointerException, and the message form ends with parameter count.
        assertThrows(NullPointerException::class.java) { checkNotZero(0) }
        assertTrue(assertThrows(NullPointerException::class.java) { checkNotZeroWithMessage(0, "count") }.message!!.endsWith("parameter count"))
    }

    @Test fun nameTables() {
        // Each name table answers null just below and just above its range.
        assertEquals("null NULL_VALUE PIPELINE_VALUE VALUETYPE_NOT_SET null", listOf(0, 1, 15, 16, 17).joinToString(" ") { valueTypeName(it) })
        assertEquals("null NOT_REQUIRED TEMPORARILY_UNMETERED null", listOf(0, 1, 6, 7).joinToString(" ") { networkTypeName(it) })
        assertEquals("null ENQUEUED CANCELLED null", listOf(0, 1, 6, 7).joinToString(" ") { workStateName(it) })
    }
}
