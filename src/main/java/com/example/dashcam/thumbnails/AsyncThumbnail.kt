package com.example.dashcam.thumbnails

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.awaitCancellation

/**
 * Draws a thumbnail for [source] via [loader]. While loading -- or when loading fails, or the inputs
 * are null -- it shows a neutral play-glyph placeholder. Loads are cancelled when the composable
 * leaves the composition or the lifecycle drops below STARTED.
 */
@Composable
fun AsyncThumbnail(
    source: ThumbnailSource?,
    loader: ThumbnailLoader?,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // Keyed on source and loader so a change resets to null and the previous frame never shows
    // under new inputs.
    val bitmap = remember(source, loader) { mutableStateOf<Bitmap?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    LaunchedEffect(source, loader, lifecycle) {
        // With null inputs nothing loads, and the reset state keeps the placeholder.
        if (source == null || loader == null) return@LaunchedEffect
        // Only load while at least STARTED; repeatOnLifecycle cancels the in-flight load when the
        // lifecycle drops below it and restarts the block when it rises again.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            bitmap.value = try {
                loader.load(source)
            } catch (cancelled: kotlinx.coroutines.CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                null
            }
            // Suspend until the lifecycle drops below STARTED or the effect is cancelled.
            awaitCancellation()
        }
    }

    // Read here because MaterialTheme is composable and the Canvas draw block is not.
    val placeholderTint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f)
    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local so the null check smart-casts; a state read cannot.
        val frame = bitmap.value
        if (frame != null) {
            Image(
                bitmap = frame.asImageBitmap(),
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Canvas(Modifier.size(28.dp)) {
                // Outlined play-glyph: a frame with a centered play triangle.
                drawRoundRect(
                    color = placeholderTint,
                    topLeft = Offset(size.width * 0.05f, size.height * 0.16f),
                    size = Size(size.width * 0.9f, size.height * 0.68f),
                    cornerRadius = CornerRadius(3.dp.toPx()),
                    style = Stroke(width = 1.6.dp.toPx()),
                )
                // The triangle spans y 0.34 to 0.66, centred at 0.5 like the frame (0.16 + 0.68 /
                // 2).
                val triangle = Path().apply {
                    moveTo(size.width * 0.41f, size.height * 0.34f)
                    lineTo(size.width * 0.65f, size.height * 0.5f)
                    lineTo(size.width * 0.41f, size.height * 0.66f)
                    close()
                }
                drawPath(triangle, placeholderTint)
            }
        }
    }
}
