/*
 * Keeps the notes that agents write while they work, shared by every holder of the same
 * MemoryTools instance.
 */
package com.android.studio.ml.npa.tools

import com.google.aiplugin.agents.tools.ToolContext
import java.util.concurrent.ConcurrentHashMap

/** The agents' shared memory: titled notes, each tagged by the prefix of the tool set that wrote it. */
class MemoryTools {
  /** The notes by prefix and title. */
  val notes = ConcurrentHashMap<Pair<String, String>, String>()

  /** Notes down [content] under [title]; with [overwrite] it replaces the note, else it is appended to it. */
  fun noteDown(context: ToolContext, title: String, content: String, overwrite: Boolean, prefix: String) {
    // merge adds or updates each key in one step. A new title stores the content; appending "b" to
    // "a" gives "a\nb"; with overwrite, "b" replaces "a". Keys pair prefix with title, so tool
    // sets keep separate notes.
    notes.merge(prefix to title, content) { old, new -> if (overwrite) new else "$old\n$new" }
  }
}
