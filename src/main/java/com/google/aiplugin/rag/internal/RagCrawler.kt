/*
 * Incrementally feeds indexers with project files. A crawl walks the project folder and compares
 * each file's modification time with the stamps remembered for that indexer. It feeds the changed
 * or missing files and unindexes the stamped ids under the project that it did not see. Stamps are
 * loaded lazily per stamps file, shared by crawl and forget, and written back when the indexer is
 * disposed, all under the service's lock.
 */
package com.google.aiplugin.rag.internal

import com.android.tools.idea.studiobot.AiExcludeService
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileContent
import java.io.File

/** The name under which [RagCrawler] feeds the RAG indexers. */
const val CRAWLER_NAME: String = "RagCrawler"

/**
 * Feeds a [CrawlerBasedRagIndexer] the project's files: each file whose time stamp changed since it was last fed or
 * that the indexer does not hold, and the ids of the files that are gone. What was fed is kept per indexer kind and
 * version under the system folder, so a restart feeds only what changed meanwhile, and a new [RagIndexer.getVersion]
 * feeds everything again.
 */
@Service
class RagCrawler {
  /** What was fed to each indexer (by its stamps file): file id to time stamp and path. */
  private val fed = HashMap<File, MutableMap<Int, List<String>>>()

  /** Crawls [project] for [indexer] and returns the number of files fed to it. */
  @Synchronized
  fun crawl(project: Project, indexer: CrawlerBasedRagIndexer): Int {
    val base = project.basePath ?: return 0
    val stamps = stamps(indexer)
    var count = 0
    val seen = HashSet<Int>()
    for (file in projectFiles(project)) {
      val fileId = id(file) ?: continue
      seen.add(fileId)
      // Modification time in ms, as a string so it compares with the stored one; a file gone from
      // disk yields 0.
      val stamp = File(file.path).lastModified().toString()
      // Feeds the file when its stamp differs or is unknown, or when the indexer lost it although
      // the stamp matches.
      if (stamps[fileId]?.get(0) != stamp || !indexer.isIndexed(file)) {
        indexer.index(FileContent(file, project))
        stamps[fileId] = listOf(stamp, file.path)
        count++
      }
    }
    // Only ids stamped under this project's base folder are unindexed, so other projects fed to
    // the same indexer keep theirs. filter copies the entries, so removing from stamps here is not
    // done while iterating over it.
    stamps.filter { it.key !in seen && FileUtil.isAncestor(base, it.value[1], true) }.keys.forEach {
      indexer.unindex(it)
      stamps.remove(it)
    }
    return count
  }

  /** Forgets what was fed to [indexer], so that the next crawl feeds every file. */
  @Synchronized
  fun forget(indexer: CrawlerBasedRagIndexer) {
    fed.remove(stampsFile(indexer))
    stampsFile(indexer).delete()
  }

  /**
   * What was fed to [indexer], read from its file, which is written again only when the indexer is disposed (and its
   * index saved): after a crash every file is fed again.
   */
  private fun stamps(indexer: CrawlerBasedRagIndexer): MutableMap<Int, List<String>> = stampsFile(indexer).let { file ->
    fed.getOrPut(file) {
      // Each line: file id, time stamp, path.
      val lines = if (file.isFile) file.readLines() else emptyList()
      file.delete()
      Disposer.register(indexer) {
        synchronized(this) {
          // For id 42 with stamp 123 and path /p/A.kt, the line is 42, tab, 123, tab, /p/A.kt.
          // Removing the entry makes a later call reread the file.
          fed.remove(file)?.let { stamps -> file.writeText(stamps.entries.joinToString("") { "${it.key}\t${it.value.joinToString("\t")}\n" }) }
        }
      }
      // Splitting with limit 3 keeps tabs inside a path in the third part, so each value is
      // [stamp, path], which crawl reads as indices 0 and 1.
      lines.map { it.split('\t', limit = 3) }.associateTo(HashMap()) { it[0].toInt() to it.drop(1) }
    }
  }

  /**
   * There is one file per indexer class and version, so a new version starts from a file that does
   * not exist yet.
   */
  private fun stampsFile(indexer: CrawlerBasedRagIndexer) =
    PathManager.getSystemDir().resolve("caches/gemini/crawled-${indexer::class.java.simpleName}-${indexer.getVersion()}.txt").toFile()

  /** The project's files, without hidden folders, build output and ignored files. */
  private fun projectFiles(project: Project): List<VirtualFile> {
    val exclusions = AiExcludeService.getInstance(project)
    // Walks the disk and maps files to virtual files, dropping those the VFS cannot find; onEnter
    // prunes whole subtrees.
    return File(project.basePath!!).walkTopDown()
      .onEnter { dir -> !dir.name.startsWith(".") && dir.name != "build" && !exclusions.isGitIgnored(dir) }
      .filter { it.isFile }
      .mapNotNull { LocalFileSystem.getInstance().findFileByIoFile(it) }
      .toList()
  }

  private fun AiExcludeService.isGitIgnored(dir: File) =
    getExclusionStatus(VirtualFile(dir.path)) == AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE

  companion object {
    fun getInstance(): RagCrawler = service()
  }
}
