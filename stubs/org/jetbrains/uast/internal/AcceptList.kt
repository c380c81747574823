// Stand-in for UAST's internal helpers: visiting a list of elements.
package org.jetbrains.uast.internal

import org.jetbrains.uast.UElement
import org.jetbrains.uast.visitor.AbstractUastVisitor

fun List<UElement>.acceptList(visitor: AbstractUastVisitor) = forEach { it.accept(visitor) }
