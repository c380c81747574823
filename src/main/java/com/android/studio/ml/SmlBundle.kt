/*
 * Looks up the plug-in's user-visible messages by key and fills the given parameters into their
 * text patterns.
 */
package com.android.studio.ml

import com.intellij.DynamicBundle

/** The plug-in's user-visible messages, from `messages/SmlBundle.properties`. */
object SmlBundle : DynamicBundle(SmlBundle::class.java, "messages.SmlBundle") {
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
