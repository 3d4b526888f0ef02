// Stands in for Play services' shrunk null check com.google.android.gms.common.internal.h0_2.
package com.google.android.gms.common.internal

object h0_2 { fun <T> h(x: T?): T = x ?: throw NullPointerException("null reference") }
