// Stand-in for the IDE's Logger: writes to stderr; error() does not throw.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  fun debug(message: String) = log("DEBUG", message, null)
  fun info(message: String) = log("INFO", message, null)
  fun info(message: String, t: Throwable?) = log("INFO", message, t)
  fun warn(message: String) = log("WARN", message, null)
  fun warn(message: String, t: Throwable?) = log("WARN", message, t)
  fun warn(t: Throwable) = log("WARN", t.toString(), t)
  fun error(message: String) = log("ERROR", message, null)
  fun error(message: String, t: Throwable?) = log("ERROR", message, t)
  fun error(t: Throwable) = log("ERROR", t.toString(), t)

  private fun log(level: String, message: String, t: Throwable?) {
    // Debug messages are always dropped, and info is printed only when idea.log.info is set. The
    // IDE's logger writes info to its log file by default.
    if (level == "DEBUG" || (level == "INFO" && System.getProperty("idea.log.info") == null)) return
    System.err.println("[$level] $category: $message")
    t?.printStackTrace()
  }

  companion object {
    fun getInstance(cls: Class<*>) = Logger(cls.name)
    fun getInstance(category: String) = Logger(category)
  }
}

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
