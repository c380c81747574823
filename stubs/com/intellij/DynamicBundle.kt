// Stand-in for the IDE's message bundles: messages of a .properties resource, formatted with their parameters.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(private val bundleClass: Class<*>, private val pathToBundle: String) {
  /**
   * Always uses Locale.ROOT, ignoring the IDE's language.
   */
  fun getMessage(key: String, vararg params: Any): String =
    MessageFormat.format(ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, bundleClass.classLoader).getString(key), *params)
}
