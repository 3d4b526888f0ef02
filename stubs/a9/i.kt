// Stand-in for Remote Config's shrunk config container.
package a9

import org.json.JSONObject

/** Fetched configs [b] and their personalization metadata [e]. */
class i(val b: JSONObject, val e: JSONObject)
