/*
 * Names gRPC's Status type for this program's use.
 */
package rpc

typealias Status = io.grpc.Status
