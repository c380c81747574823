/*
 * Splits source text into terms for Lucene, and the same rules build queries, so that indexed
 * terms and query terms match. The tokenizer reads its whole input on reset and hands out the
 * precomputed terms one by one.
 */
package com.google.aiplugin.rag.bm25

import org.apache.lucene.analysis.Analyzer
import org.apache.lucene.analysis.Tokenizer
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute

/**
 * Splits code into lowercase terms: each identifier or word, and for `camelCase` and `snake_case` names also their
 * parts, so that `UserRepository` gives `userrepository`, `user` and `repository`.
 */
class CodeAnalyzer : Analyzer() {
  override fun createComponents(fieldName: String) = TokenStreamComponents(CodeTokenizer())

  private class CodeTokenizer : Tokenizer() {
    private val term = addAttribute(CharTermAttribute::class.java)
    private var terms: Iterator<String> = emptyList<String>().iterator()

    override fun reset() {
      super.reset()
      // The whole field text is read into memory at once.
      terms = terms(input.readText()).iterator()
    }

    override fun incrementToken(): Boolean {
      // Attributes are cleared before each token, and false ends the stream once the terms run
      // out.
      clearAttributes()
      if (!terms.hasNext()) return false
      term.setEmpty().append(terms.next())
      return true
    }
  }

  companion object {
    private val WORD = Regex("[\\p{L}\\p{N}_]+")
    /**
     * An uppercase run stops before a capital followed by lowercase, so HTTPServer splits into
     * HTTP and Server, giving http, server and httpserver.
     */
    private val PART = Regex("[\\p{Lu}]?[\\p{Ll}\\p{N}]+|[\\p{Lu}]+(?![\\p{Ll}])")

    fun terms(text: String): List<String> = WORD.findAll(text).flatMap { word ->
      val parts = PART.findAll(word.value).map { it.value.lowercase() }.toList()
      // A word with several parts adds the whole word without underscores, so user_id gives user,
      // id and userid; a one-part word is only lowercased.
      if (parts.size > 1) parts + word.value.lowercase().replace("_", "") else listOf(word.value.lowercase())
    }.toList()
  }
}
