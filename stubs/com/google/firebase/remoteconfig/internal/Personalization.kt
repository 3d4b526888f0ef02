// Stand-in for Remote Config's personalization state, its listener and the fetched config container.
package com.google.firebase.remoteconfig.internal

import com.google.firebase.inject.Provider
import org.json.JSONObject

/** The [analyticsConnector] provider and the choice id last logged per key. */
class Personalization(val analyticsConnector: Provider<*>) { val loggedChoiceIds = HashMap<String, String>() }

/** Logs the personalization choices of fetched configs through [personalization]. */
class PersonalizationListener(val personalization: Personalization)

/** Fetched [configs] and their [personalizationMetadata]. */
class ConfigContainer(val configs: JSONObject, val personalizationMetadata: JSONObject)
