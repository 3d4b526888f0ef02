// Stand-in for a shrunk class that is only handed on.
package com.google.android.gms.internal.play_billing

class o1_2
