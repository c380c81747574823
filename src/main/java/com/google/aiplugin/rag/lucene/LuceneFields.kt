package com.google.aiplugin.rag.lucene

import org.apache.lucene.index.Term
import org.apache.lucene.search.Query
import org.apache.lucene.search.TermQuery

/** The field that every document of a file carries: the file's id. */
const val FILE_ID_FIELD: String = "fileId"

/** Matches every document of the file with [fileId]. */
fun getVirtualFileIdQuery(fileId: Int): Query = TermQuery(Term(FILE_ID_FIELD, fileId.toString()))
