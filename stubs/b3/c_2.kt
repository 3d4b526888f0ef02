// Stand-in for Play Billing's shrunk client: answers unpaid unless told otherwise.
package b3

class c_2(val canMakePayments: Boolean = false)
