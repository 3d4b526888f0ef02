// Stand-in for Firebase's FirebaseOptions.
package com.google.firebase

/**
 * Holds no values here, unlike Firebase's FirebaseOptions, which carries the app's API key,
 * application id and project id.
 */
class FirebaseOptions
