// Stand-in for the IDE's RelativePoint: a point in a component's coordinates.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point

data class RelativePoint(val component: Component, val point: Point)
