/*
 * Checks the code map, a condensed outline of a source file made by walking its UAST. The codemap
 * rag command renders a whole file into the host output. CodeMapUastVisitor, when given a set of
 * declarations, renders only those and the classes around them. The expected texts fix what the
 * outline keeps: package, doc and line comments, class headers, fields with types, method
 * signatures and the reference and call expressions found in bodies.
 */
package com.google.aiplugin.rag

import com.google.aiplugin.agents.TestProject
import com.google.aiplugin.rag.codemap.CodeMapUastVisitor
import com.intellij.idea.ragCommand
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UFile
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.toUElement
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class CodeMapTest {
  private val project = TestProject(
    "Repo.kt" to """
      package com.example

      /** Stores users. */
      class Repo(private val db: Database) {
        // Cached by id.
        private val cache = HashMap<String, User>()
        val label = "users"

        /** Saves [user]. */
        fun save(user: User): Boolean {
          cache[user.id] = user
          db.insert(user.toRow(), listOf(user.id))
          db.all().forEach { println(it) }
          return true
        }

        fun size() = cache.size

        companion object {
          fun create(): Repo = Repo(Database.open("users"))
        }
      }

      class User(val id: String) {
        fun toRow() = mapOf("id" to id)
      }
    """.trimIndent(),
    "Util.kt" to "fun kept() = 1\nfun dropped() = 2\n",
  )

  @Test
  fun `codemap renders the package, classes, fields, method signatures, outer calls and comments`() {
    project.host().ragCommand("codemap", "Repo.kt")
    // Constructor properties become fields, and a property initializer such as HashMap() shows as
    // its own line. A body lists each reference and call, nested receivers included, so db.all()
    // appears before db.all().forEach. Statements like return true leave no line. Methods with no
    // declared return type, such as size and toRow, render without one.
    assertEquals(
      """
      package com.example
      /** Stores users. */
      class Repo {
        field db: Database
        // Cached by id.
        field cache: HashMap<String, User>
        HashMap()
        field label: String
        /** Saves [user]. */
        method save(user: User): Boolean {
          cache
          user.id
          user
          db.insert(user.toRow(), listOf(user.id))
          db.all()
          db.all().forEach { println(it) }
        }
        method size() {
          cache.size
        }
        companion object {
          method create(): Repo {
            Repo(Database.open("users"))
          }
        }
      }
      class User {
        field id: String
        method toRow() {
          mapOf("id" to id)
        }
      }
      """.trimIndent(),
      project.output.toString().trim(),
    )
  }

  @Test
  fun `with declarations to render, only those members and the classes holding them are rendered`() {
    val psi = PsiManager.getInstance(project.host().project).findFile(LocalFileSystem.getInstance().findFileByIoFile(File(project.path("Repo.kt")))!!)!!
    val file = psi.toUElement() as UFile
    val repo = file.classes.first()
    // The companion object is Repo's only nested class.
    val companion = repo.uastDeclarations.filterIsInstance<UClass>().single()
    // The set holds size and the companion's only declaration. The expected text keeps Repo's doc
    // comment and header but only size among its members, with no fields.
    val visitor = CodeMapUastVisitor(setOf(repo.uastDeclarations.first { (it as? UMethod)?.name == "size" }, companion.uastDeclarations.single()))
    file.accept(visitor)
    assertEquals("package com.example\n/** Stores users. */\nclass Repo {\n  method size() {\n    cache.size\n  }\n}\n", visitor.getBuilder().toString())

    // UAST gathers Util.kt's top-level functions into a single facade class, so its first
    // declaration is kept.
    val util = PsiManager.getInstance(project.host().project).findFile(LocalFileSystem.getInstance().findFileByIoFile(File(project.path("Util.kt")))!!)!!.toUElement() as UFile
    val topLevel = CodeMapUastVisitor(setOf(util.classes.single().uastDeclarations.first()))
    util.accept(topLevel)
    // Util.kt declares no package, so the header line has no name after it. No class line is
    // written for the facade, and the expression body of kept leaves the method body empty.
    assertEquals("package \nmethod kept() {\n}\n", topLevel.getBuilder().toString())
  }
}
