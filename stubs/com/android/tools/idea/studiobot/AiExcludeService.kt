// Stand-in for the Android IDE's AI exclusion service: `.aiexclude` and `.gitignore` files (gitignore-like patterns,
// relative to their folder) in the folders from the project or VCS root down to a file.
package com.android.tools.idea.studiobot

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.FileSystems
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class AiExcludeService private constructor(private val project: Project) {
  enum class ExclusionStatus { ALLOWED, NOT_IN_PROJECT_OR_VCS, EXCLUDED_BY_AIEXCLUDE, EXCLUDED_BY_GITIGNORE }

  fun isFileExcluded(file: VirtualFile) = getExclusionStatus(file).let {
    it == ExclusionStatus.EXCLUDED_BY_AIEXCLUDE || it == ExclusionStatus.EXCLUDED_BY_GITIGNORE
  }

  fun getExclusionStatus(file: VirtualFile): ExclusionStatus {
    val base = project.basePath
    val root = ProjectLevelVcsManager.getInstance(project).getVcsRootFor(file)?.path
               ?: base?.takeIf { FileUtil.isAncestor(it, file.path, false) }
               ?: return ExclusionStatus.NOT_IN_PROJECT_OR_VCS
    return when {
      isIgnored(root, file.path, ".aiexclude") -> ExclusionStatus.EXCLUDED_BY_AIEXCLUDE
      isIgnored(root, file.path, ".gitignore") -> ExclusionStatus.EXCLUDED_BY_GITIGNORE
      else -> ExclusionStatus.ALLOWED
    }
  }

  /** Whether [path] or a folder above it, up to [root], is matched by a pattern of an [ignoreFileName] file above it. */
  private fun isIgnored(root: String, path: String, ignoreFileName: String): Boolean {
    val relative = path.removePrefix(root).trimStart('/').split('/').filter { it.isNotEmpty() }
    for (depth in 1..relative.size) {
      val candidate = relative.take(depth)
      val isDirectory = File(root, candidate.joinToString("/")).isDirectory
      var ignored = false
      for (folderDepth in 0 until depth) {
        val folder = (listOf(root) + candidate.take(folderDepth)).joinToString("/")
        val rest = candidate.drop(folderDepth).joinToString("/")
        for (pattern in patterns(File(folder, ignoreFileName))) {
          if (pattern.matches(rest, isDirectory)) ignored = !pattern.negated
        }
      }
      if (ignored) return true
    }
    return false
  }

  private class Pattern(line: String) {
    val negated = line.startsWith("!")
    private val directoryOnly = line.endsWith("/")
    private val matcher = line.removePrefix("!").trimEnd('/').let { glob ->
      val anchored = glob.trimStart('/').let { if ('/' in glob.trimStart('/') || glob.startsWith("/")) it else "{$it,**/$it}" }
      // Patterns go through Java's glob syntax, so braces become alternatives. Git matches braces
      // in a gitignore file literally.
      FileSystems.getDefault().getPathMatcher("glob:$anchored")
    }

    fun matches(relativePath: String, isDirectory: Boolean) =
      (isDirectory || !directoryOnly) && matcher.matches(Path.of(relativePath))
  }

  private val cache = ConcurrentHashMap<File, Pair<Long, List<Pattern>>>()

  private fun patterns(file: File): List<Pattern> {
    if (!file.isFile) return emptyList()
    return cache.compute(file) { _, cached ->
      if (cached != null && cached.first == file.lastModified()) cached
      else file.lastModified() to file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.map(::Pattern)
    }!!.second
  }

  companion object {
    private val instances = ConcurrentHashMap<Project, AiExcludeService>()

    fun getInstance(project: Project): AiExcludeService = instances.getOrPut(project) { AiExcludeService(project) }
  }
}
