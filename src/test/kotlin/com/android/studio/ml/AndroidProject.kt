package com.android.studio.ml

import com.google.aiplugin.agents.TestProject

/** A scratch Android project: `:app` with a launcher activity, a `@Preview` composable and resources. */
fun androidProject(launcher: Boolean = true, vararg more: Pair<String, String>) = TestProject(
  "settings.gradle.kts" to "rootProject.name = \"MyApp\"\ninclude(\":app\")\n",
  "build.gradle.kts" to "plugins {}\n",
  "app/build.gradle.kts" to "android {\n  namespace = \"com.example.app\"\n  defaultConfig { applicationId = \"com.example.app\" }\n}\n",
  "app/src/main/AndroidManifest.xml" to if (launcher) "<manifest><activity><intent-filter><action android:name=\"android.intent.action.MAIN\"/></intent-filter></activity></manifest>" else "<manifest/>",
  "app/src/main/java/com/example/app/Main.kt" to """
    package com.example.app

    @Composable
    fun Greeting() {
      Column {
        Text("Hello")
        Text("A long welcome text that goes on and on about the weather of the whole coming week, day by day")
      }
    }

    @Preview
    @Composable
    fun GreetingPreview() {
      Greeting()
    }
  """.trimIndent(),
  "app/src/main/res/values/strings.xml" to "<resources/>",
  "app/src/test/java/com/example/app/MainTest.kt" to "package com.example.app\n",
  *more,
)
