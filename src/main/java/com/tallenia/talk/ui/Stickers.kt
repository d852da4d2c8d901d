/*
 * Draws stickers from the list returned by StickerCatalog.all for the current context. StickerView
 * finds one sticker by id and shows it as a looping Lottie animation or as a static image, both
 * read from app assets. StickerPicker lays out every catalog entry in an adaptive grid, each cell
 * a tappable StickerView that passes its id to the callback.
 */
package com.tallenia.talk.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition

/** Renders a sticker by id — an endlessly looping Lottie animation or a static image, from assets. */
@Composable
fun StickerView(id: String, size: Dp, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // The catalog is looked up on every composition; an unknown id draws nothing, and if ids
    // repeat the first match wins.
    val sticker = StickerCatalog.all(ctx).firstOrNull { it.id == id } ?: return
    if (sticker.animated) {
        val result = rememberLottieComposition(LottieCompositionSpec.Asset(sticker.asset))
        // Int.MAX_VALUE iterations keeps the animation looping; result.value is null while the
        // asset is still loading.
        val progress by animateLottieCompositionAsState(result.value, iterations = Int.MAX_VALUE)
        LottieAnimation(
            composition = result.value,
            progress = { progress },
            modifier = modifier.size(size)
        )
    } else {
        // Coil reads the asset through the android_asset file URI, so sticker.asset must be a path
        // relative to assets.
        AsyncImage(
            model = "file:///android_asset/${sticker.asset}",
            contentDescription = null,
            modifier = modifier.size(size)
        )
    }
}

/** A grid of available stickers; [onPick] fires with the chosen sticker id. */
@Composable
fun StickerPicker(onPick: (String) -> Unit) {
    val ctx = LocalContext.current
    val all = StickerCatalog.all(ctx)
    // Adaptive(76.dp) fits as many columns as stay at least 76dp wide, e.g. a 360dp width gives 4
    // columns of 90dp.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(76.dp),
        modifier = Modifier.fillMaxWidth()
    ) {
        // Keying by id keeps each cell's identity when the list changes, so catalog ids must be
        // unique, as lazy grid keys must be.
        items(all, key = { it.id }) { sticker ->
            Box(
                Modifier.padding(6.dp).size(72.dp).clickable { onPick(sticker.id) },
                contentAlignment = Alignment.Center
            ) { StickerView(sticker.id, 64.dp) }
        }
    }
}
