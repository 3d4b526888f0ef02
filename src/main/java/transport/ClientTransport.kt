/*
 * Shuts a client transport down, passing the status to report.
 */
package transport

import rpc.Status

fun interface ClientTransport { fun shutdown(status: Status) }
