// Stand-in for Remote Config's personalization state (the type of z8.l_2.a).
package z8

/** The analytics connector provider [b] and the choice id last logged per key [c]. */
class Personalization(val b: s8.b_2<*>) { val c = HashMap<String, String>() }
