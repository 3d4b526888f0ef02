// Stand-in for Firebase's shrunk FirebaseOptions.
package k6

class g_2
