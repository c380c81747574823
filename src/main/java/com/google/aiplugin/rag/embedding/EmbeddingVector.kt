/*
 * Holds an embedding as a float array and computes cosine similarity in double precision.
 */
package com.google.aiplugin.rag.embedding

/** An embedding of a text, as the model gave it. */
class EmbeddingVector(val values: FloatArray) {
  /** The cosine of the angle between this vector and [other]; 0 when either is zero. */
  fun cosine(other: EmbeddingVector): Float {
    var dot = 0.0
    var a = 0.0
    var b = 0.0
    // Vectors of different lengths are compared over their shared prefix only.
    for (i in 0 until minOf(values.size, other.values.size)) {
      dot += values[i] * other.values[i]
      a += values[i] * values[i]
      b += other.values[i] * other.values[i]
    }
    // For [1,0] and [1,1]: dot 1, a 1, b 2, giving 1/sqrt(2), about 0.707.
    return if (a == 0.0 || b == 0.0) 0f else (dot / Math.sqrt(a * b)).toFloat()
  }
}
