// Stand-in for Jewel's Icon, on Compose foundation: the PNG at the key's path, from its class's class loader.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.skia.Image as SkiaImage

@Composable
fun Icon(key: IconKey, contentDescription: String?, modifier: Modifier = Modifier) {
  val bitmap = remember(key) {
    key.iconClass.classLoader.getResourceAsStream(key.path())?.use { SkiaImage.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }
  } ?: return
  Image(bitmap, contentDescription, modifier)
}
