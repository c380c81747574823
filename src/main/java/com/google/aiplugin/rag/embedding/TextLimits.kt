package com.google.aiplugin.rag.embedding

/** [text] cut to at most [maxLength] characters. */
fun limit(text: CharSequence, maxLength: Int): CharSequence =
  if (text.length <= maxLength) text else text.subSequence(0, maxLength)
