// Stand-in for the IDE's icon colouring: the icon's shape painted in one colour.
package com.intellij.util

import java.awt.Color
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

object IconUtilCompat {
  /**
   * keepGray and keepBrightness are ignored: every pixel takes color's RGB and keeps only its own
   * alpha, unlike the IDE, which can keep gray pixels and brightness.
   */
  fun colorize(source: Icon, color: Color, keepGray: Boolean, keepBrightness: Boolean): Icon {
    val image = BufferedImage(source.iconWidth, source.iconHeight, BufferedImage.TYPE_INT_ARGB)
    image.createGraphics().also { source.paintIcon(null, it, 0, 0) }.dispose()
    for (x in 0 until image.width) for (y in 0 until image.height) {
      val alpha = image.getRGB(x, y) ushr 24
      image.setRGB(x, y, (alpha shl 24) or (color.rgb and 0xFFFFFF))
    }
    return ImageIcon(image)
  }
}
