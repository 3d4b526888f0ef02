/*
 * Wraps a request's body for sending through a Client.
 */
package requests

class Request(@JvmField val body: Any?)
