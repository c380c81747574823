// Stand-in for the Android IDE's render configuration: the screen size in dp, the font scale and the locale.
package com.android.tools.configurations

import java.util.Locale

class Configuration(val deviceName: String, val screenWidthDp: Int, val screenHeightDp: Int, val fontScale: Float = 1f) {
  private var currentLocale: Locale = Locale.US

  val locale: Locale
    get() = currentLocale

  fun setLocale(locale: Locale) {
    currentLocale = locale
  }
}
