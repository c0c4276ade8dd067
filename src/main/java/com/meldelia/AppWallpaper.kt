package com.meldelia

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

/**
 * The saved app wallpaper, decoded again only when its path or version changes; null when none is
 * saved or the file is gone.
 */
@Composable
internal fun rememberAppWallpaper(imagePath: String?, version: String): ImageBitmap? =
    remember(imagePath, version) {
        imagePath?.takeIf { it.isNotBlank() }?.let { BitmapFactory.decodeFile(it)?.asImageBitmap() }
    }

/**
 * Fills the space behind a screen with the wallpaper, cropped to the screen's shape.
 */
@Composable
internal fun AppWallpaper(wallpaper: ImageBitmap) {
    Image(bitmap = wallpaper, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
}
