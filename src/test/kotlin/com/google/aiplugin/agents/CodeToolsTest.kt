/*
 * Exercises the code tools resolve_symbol, list_definitions_in_directory and analyze_current_file
 * through one host over one fixture project. The fixture holds Kotlin and Java sources, a file
 * with a type error, a file with a parse error, a nested package, and a folder excluded by
 * .aiexclude. Each tool takes a JSON argument string and returns a response: status carries the
 * JSON result and error carries a message. The resolve helper serializes the symbol, snippet and
 * context file with Gson, so quotes and dollar signs in snippets reach the tool intact.
 */
package com.google.aiplugin.agents

import com.google.gson.Gson
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class CodeToolsTest {
  /**
   * Greeter calls Helper.twice and reads the excluded Vault, so resolution must cross files and
   * meet the exclusion. The private Kotlin Impl and the package-private Java Impl must stay out of
   * listings.
   */
  private val project = TestProject(
    "src/com/ex/Greeter.kt" to """
      package com.ex

      /** Greets. */
      class Greeter(private val name: String) {
        fun greet() = "Hello ${'$'}name".repeat(Helper.twice(1))

        private fun secret() = Vault.code
      }

      class Box<T>(val value: T) { fun get() = value }

      private class Impl { fun leaked() = 0 }
    """.trimIndent(),
    "src/com/ex/Helper.java" to """
      package com.ex;

      public class Helper {
        public static <T> T first(T a) { return a; }
        /** Doubles. */
        public static int twice(int x) { return x * 2; }
        int hidden() { return 0; }
        public void raw() { java.util.List l = new java.util.ArrayList(); }
      }

      class Impl { public void pubInPkg() { } }
    """.trimIndent(),
    "src/com/ex/Broken.java" to "package com.ex;\n\npublic class Broken {\n  int value() { return \"text\"; }\n}\n",
    "src/com/ex/Bad.kt" to "package com.ex\n\nfun bad() {\n  val s = \"open\n",
    "src/com/ex/sub/Deeper.kt" to "package com.ex.sub\n\nclass Deeper\n",
    "secret/Hidden.kt" to "package com.ex.secret\n\nobject Vault { val code = 1 }\n",
    ".aiexclude" to "secret/\n",
  )
  /**
   * One host serves every call in a test; analyze_current_file reads whichever file host.open
   * opened last.
   */
  private val host = project.host()

  private fun resolve(symbol: String, snippet: String, file: String = project.path("src/com/ex/Greeter.kt")) =
    host.call("resolve_symbol", Gson().toJson(mapOf("symbol" to symbol, "contextSnippet" to snippet, "contextFile" to file)))!!

  @Test
  fun `list_definitions_in_directory lists public declarations, generic ones included, of the public classes of the folder's files`() {
    val status = host.call("list_definitions_in_directory", """{"absolutePath": "${project.path("src/com/ex")}"}""")!!.status!!
    // Collects every "name" value from the JSON in order of appearance, so the next assertion also
    // checks the order of files and declarations.
    val names = Regex("\"name\":\"(\\w+)\"").findAll(status).map { it.groupValues[1] }.toList()
    // Names equal to bad are dropped before comparing, so whether Bad.kt's function is listed does
    // not matter. Non-public members such as hidden, secret and leaked, and Deeper in the
    // subfolder, must be absent.
    assertEquals(listOf("Broken", "Greeter", "greet", "Box", "value", "get", "Helper", "first", "twice", "raw"), names.filter { it != "bad" })
    assertEquals("directory not found", host.call("list_definitions_in_directory", """{"absolutePath": "${project.path("nope")}"}""")!!.error)
    assertEquals("directory blocked by aiexclude",
                 host.call("list_definitions_in_directory", """{"absolutePath": "${project.path("secret")}"}""")!!.error)
  }

  @Test
  fun `resolve_symbol finds declarations in this file, the project and string templates, named by soft keywords too`() {
    // The status JSON is read into a map. The declaration text includes its doc comment and keeps
    // the second line's indentation from the source.
    val twice = Gson().fromJson(resolve("twice", "Helper.twice(1)").status, Map::class.java)
    assertEquals(project.path("src/com/ex/Helper.java"), twice["containingFile"])
    assertEquals("com.ex.Helper.twice", twice["fullyQualifiedName"])
    assertEquals("/** Doubles. */\n  public static int twice(int x) { return x * 2; }", twice["text"])
    // The escaped dollar makes the snippet the template $name, so the symbol is found inside a
    // string template.
    assertContains(resolve("name", "\$name").status!!, "com.ex.Greeter.name")
    // value is a Kotlin soft keyword, yet it resolves to the Box property.
    assertContains(resolve("value", "= value").status!!, "com.ex.Box.value")
    assertContains(resolve("Vault", "Vault.code").status!!, "\"text\":\"\\u003cblocked_by_aiexclude\\u003e\"")
  }

  @Test
  fun `resolve_symbol errors`() {
    // Each case fails a different check in turn: missing file, excluded file, file outside the
    // project, snippet absent, and symbol absent from the snippet.
    assertEquals("context file not found", resolve("x", "x", project.path("src/None.kt")).error)
    assertEquals("context file blocked by aiexclude", resolve("Vault", "Vault", project.path("secret/Hidden.kt")).error)
    assertEquals("context file is outside the project", resolve("x", "x", kotlin.io.path.createTempFile(suffix = ".kt").toString()).error)
    assertEquals("context snippet not found in file", resolve("x", "not there").error)
    assertEquals("symbol not found in context snippet", resolve("absent", "fun greet").error)
    // greet is present in the snippet, yet its resolution fails, which gives the last kind of
    // error.
    assertEquals("symbol resolution failed", resolve("greet", "fun greet").error)
  }

  @Test
  fun `analyze_current_file reports compiler and parser problems of the open file`() {
    // No file has been opened on this host yet, so the tool reports that.
    assertEquals("no file open", host.call("analyze_current_file", "{}")!!.error)
    host.open("src/com/ex/Broken.java")
    val broken = host.call("analyze_current_file", "{}")!!.status!!
    // The type error yields an Error entry carrying the offending line's text, with its quotes
    // escaped in the JSON.
    assertContains(broken, "\"severity\":\"Error\"")
    assertContains(broken, "\"lineContent\":\"  int value() { return \\\"text\\\"; }\"")
    host.open("src/com/ex/Helper.java")
    assertContains(host.call("analyze_current_file", "{}")!!.status!!, "\"severity\":\"Warning\"")
    host.open("src/com/ex/sub/Deeper.kt")
    // A file with no problems gives an empty JSON array.
    assertEquals("[]", host.call("analyze_current_file", "{}")!!.status)
    host.open("src/com/ex/Bad.kt")
    // Parser problems are reported as well, with their message.
    assertContains(host.call("analyze_current_file", "{}")!!.status!!, "Unclosed string literal")
    host.open("secret/Hidden.kt")
    assertEquals("file blocked by aiexclude", host.call("analyze_current_file", "{}")!!.error)
  }
}
