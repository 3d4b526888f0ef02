package compat

import android.view.View
import java.util.WeakHashMap

object ViewCompat { val viewCache = WeakHashMap<View, Any>() }
