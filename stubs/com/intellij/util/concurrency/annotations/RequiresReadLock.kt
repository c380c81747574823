// Stand-in for the IDE's threading annotation.
package com.intellij.util.concurrency.annotations

@Retention(AnnotationRetention.SOURCE)
annotation class RequiresReadLock
