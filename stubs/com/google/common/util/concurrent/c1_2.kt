// Stand-in for guava's shrunk SettableFuture and AsyncFunction: the real types.
package com.google.common.util.concurrent

typealias c1_2 = SettableFuture<Any?>

typealias a0_2 = AsyncFunction<Any?, Any?>
