// Stands in for Play services' com.google.android.gms.common.internal.Preconditions.
package com.google.android.gms.common.internal

object Preconditions { fun <T> checkNotNull(x: T?): T = x ?: throw NullPointerException("null reference") }
