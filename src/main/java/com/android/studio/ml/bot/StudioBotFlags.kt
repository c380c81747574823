/*
 * Reads on/off switches from JVM system properties through one shared instance. Each getter reads
 * its property again on every call, so setting the property at runtime changes later answers.
 */
package com.android.studio.ml.bot

/** Feature flags; each is the system property `studiobot.<name>`, or its default when unset. */
class StudioBotFlags private constructor() {
  /** Tool calls are decided by the stored permissions, asking the user only when they don't decide. */
  val isPermissionModelEnabled get() = flag("permission.model", true)

  /** The knowledge-base tools are offered (when a knowledge base is configured). */
  val isKbEnabled get() = flag("kb", true)

  /** Next-edit suggestions in the editor. */
  val isNextPredictionEnabled get() = flag("next.prediction", true)

  /** The new-project agent's plan is shown in the UI plan of the session. */
  val isNewProjectAgentUiPlanEnabled get() = flag("npa.ui.plan", true)

  /** The find-files tool searches the BM25 index rather than file names. */
  fun useBm25ForFindFilesTool() = flag("find.files.bm25", true)

  /** The Lucene index writers are shared through LuceneIndexWriterManagerService. */
  fun useLucindexForRag() = flag("rag.lucindex", true)

  /** Code search uses the embedding index (through the model service) rather than the BM25 index. */
  fun useEmbeddingsForRag() = flag("rag.embeddings", false)

  /**
   * Only a case-insensitive "true" gives true. With -Dstudiobot.kb=yes the property is set,
   * toBoolean gives false, and isKbEnabled is false rather than its default; only an unset
   * property falls back to the default.
   */
  private fun flag(name: String, default: Boolean) = System.getProperty("studiobot.$name")?.toBoolean() ?: default

  companion object {
    /**
     * The private constructor makes this the only instance.
     */
    private val instance = StudioBotFlags()

    fun getInstance() = instance
  }
}
