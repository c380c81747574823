/*
 * Shared helpers for the rag tests. They provide a fixed scratch project, a restart of the indexer
 * with fresh state and chosen flags, and a polling wait.
 */
package com.google.aiplugin.rag

import com.google.aiplugin.agents.TestProject
import com.google.aiplugin.rag.internal.RagIndexerService
import java.nio.file.Files

/** A scratch project of Kotlin and Java files, with an aiexcluded folder and ignored build output. */
fun scratchProject() = TestProject(
  "src/data/UserRepository.kt" to """
    package com.example.data

    /** Stores users. */
    class UserRepository(private val db: Database) {
      fun save(user: User): Boolean {
        db.insert("users", user.toRow())
        return true
      }
    }
  """.trimIndent(),
  "src/data/Database.kt" to "package com.example.data\n\ninterface Database {\n  fun insert(table: String, row: Map<String, String>)\n}\n",
  "src/ui/LoginScreen.kt" to "package com.example.ui\n\n/** Checks the password and shows a welcome message. */\nclass LoginScreen {\n  fun login(password: String) = if (password.length < 8) \"Password too short\" else \"Welcome\"\n}\n",
  "src/ui/SettingsScreen.kt" to "package com.example.ui\n\n/** Dark theme and notification toggles. */\nclass SettingsScreen {\n  var darkTheme = false\n}\n",
  "src/ui/ImageLoader.java" to "package com.example.ui;\n\n/** Downloads images and caches the bitmaps. */\npublic class ImageLoader {\n  public byte[] load(String url) { return new byte[0]; }\n}\n",
  "secret/Keys.kt" to "val userRepositoryPassword = \"hunter2\"\n",
  "build/Generated.kt" to "class GeneratedUserRepository\n",
  ".aiexclude" to "secret/\n",
  ".gitignore" to "build/\n",
)

/** Restarts the code search indexer in a new system folder, with the system properties [settings] set (null clears one). */
fun restartIndexer(vararg settings: Pair<String, String?>) {
  // The indexer keeps its data under idea.system.path, so each restart begins in a new empty
  // folder with no index. The properties are set before stop and start so the restart sees them.
  System.setProperty("idea.system.path", Files.createTempDirectory("system").toString())
  // Keys not named keep their current value, so tests that set flags must clear them afterwards.
  settings.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
  RagIndexerService.getInstance().stop()
  RagIndexerService.getInstance().start()
}

/** Waits up to [seconds] for [condition]. */
fun eventually(seconds: Int = 10, condition: () -> Boolean) {
  // A wall-clock deadline in milliseconds, for example 10 s giving now plus 10 000.
  val end = System.currentTimeMillis() + seconds * 1000
  while (!condition()) {
    // The condition runs before each deadline check, so it is tried at least once, and then every
    // 100 ms. When time runs out, check throws IllegalStateException.
    check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
    Thread.sleep(100)
  }
}
