// Stand-in for Remote Config's shrunk personalization listener.
package z8

/** Logs the personalization choices of fetched configs through [a]. */
class l_2(val a: Personalization)
