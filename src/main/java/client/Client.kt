/*
 * Declares a client that sends a request with gRPC call options.
 */
package client

typealias CallOptions = io.grpc.CallOptions

fun interface Client {
    fun send(request: requests.Request, options: CallOptions): Any?
}
