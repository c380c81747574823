/*
 * Gathers channel items into keyed batches for the consumer downstream. While the batch is empty,
 * the loop waits on input with no time limit. Once it holds an item, further items race against
 * the delay left since the batch's first item.
 */
package com.google.aiplugin.rag.embedding

import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Gathers the items of [input] into batches sent to [output]: items with the same [key] are merged into one value
 * with [merge]. A batch is sent when it holds [maxBatchSize] keys, or [maxDelay] after its first item; never empty.
 */
class DocumentBatcher<T, R, K>(
  private val maxBatchSize: Int,
  private val maxDelay: Duration,
  private val input: ReceiveChannel<T>,
  private val output: SendChannel<Collection<R>>,
  private val key: (T) -> K,
  private val merge: (R?, T) -> R,
) {
  /** Batches until cancelled. */
  @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
  suspend fun runBatcher() {
    var batch = LinkedHashMap<K, R>()
    // Updated when an empty batch receives its first item, so the delay counts from that item.
    var started = TimeSource.Monotonic.markNow()
    while (true) {
      val item = if (batch.isEmpty()) input.receive().also { started = TimeSource.Monotonic.markNow() }
                 else select<T?> {
                   input.onReceive { it }
                   // With maxDelay 2s and a second item at 1.5s, the next wait lasts only 0.5s.
                   onTimeout(maxDelay - started.elapsedNow()) { null }
                 }
      if (item != null) {
        val k = key(item)
        // merge gets null for a key new to the batch.
        batch[k] = merge(batch[k], item)
      }
      // A timeout always sends, and the batch is never empty at that point.
      if (item == null || batch.size >= maxBatchSize) {
        output.send(batch.values)
        // A new map replaces the old one instead of clearing it, so the collection just sent stays
        // unchanged.
        batch = LinkedHashMap()
      }
    }
  }
}
