// Stand-in for the Android tools' trace helpers: a short id of an object.
package com.android.utils

object TraceUtils {
  fun getSimpleId(o: Any?): String = Integer.toHexString(System.identityHashCode(o))
}
