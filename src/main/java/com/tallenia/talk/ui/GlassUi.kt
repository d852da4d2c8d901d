package com.tallenia.talk.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.tallenia.talk.data.Server

/** Frosted-glass panel: a faint tint with a hairline border. */
@Composable
fun Modifier.glass(shape: Shape = RoundedCornerShape(0.dp)): Modifier {
    val base = glassColor()
    val border = glassBorder()
    // Clipping before the background keeps the tint inside the shape's corners, and the border is
    // drawn with the same shape so it follows the clipped edge. With the default shape the corners
    // are square.
    return clip(shape).background(base).border(BorderStroke(0.8.dp, border), shape)
}

/** Shape used for glass dropdown menus. */
val GlassMenuShape = RoundedCornerShape(20.dp)

/** Draws the wallpaper behind the content: an image resolved through the server, a built-in image,
 *  a wallpaper brush, or the given background (the app background by default). */
@Composable
fun GlassScreen(brush: Brush? = null, wallpaper: String? = null, content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize()) {
        val res = builtInWallpaperRes(wallpaper)
        when {
            // Order matters: an image wallpaper wins over a built-in resource, and any other
            // non-null wallpaper string falls through to a brush. The brush argument is used only
            // when wallpaper is null and no built-in resource was resolved.
            wallpaper != null && isImageWallpaper(wallpaper) ->
                AsyncImage(model = Server.resolve(wallpaper), contentDescription = null,
                    modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            res != null ->
                AsyncImage(model = res, contentDescription = null,
                    modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            wallpaper != null ->
                Box(modifier = Modifier.matchParentSize().background(wallpaperBrush(wallpaper)))
            else -> Box(modifier = Modifier.matchParentSize().background(brush ?: appBackground()))
        }
        // Content is emitted after the wallpaper so it draws on top.
        content()
    }
}

/** A small rounded, colour-tinted icon chip. */
@Composable
fun GlassIconChip(icon: ImageVector, color: Color, size: Dp = 38.dp) {
    Box(
        modifier = Modifier.size(size).clip(RoundedCornerShape(12.dp))
            .background(color.copy(alpha = if (appIsDark()) 0.22f else 0.14f))
            .border(BorderStroke(1.dp, color.copy(alpha = 0.4f)), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(size * 0.52f), tint = color) }
}

/** A context-menu item with an icon chip. */
@Composable
fun GlassMenuItem(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(label, fontWeight = FontWeight.Medium) },
        onClick = onClick,
        leadingIcon = { GlassIconChip(icon, color) },
    )
}

/** A clickable full-width row: an icon chip followed by a label. */
@Composable
fun GlassActionRow(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    // The clip comes before clickable so the ripple is rounded. Padding comes after it, so the
    // padded area also takes taps.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically) {
        GlassIconChip(icon, color)
        Spacer(Modifier.width(14.dp))
        Text(label, fontWeight = FontWeight.Medium)
    }
}

/** The two colours of a hue family, themed per light/dark mode. The outlined (front) glyph takes the
 *  first value, the filled (back) glyph the second. */
@Composable
fun duoTones(hue: DuoHue): Pair<Color, Color> {
    val d = appIsDark()
    return when (hue) {
        // camera: blue tones
        DuoHue.CAMERA -> if (d) Pair(Color(0xFF8FBEFF), Color(0xFF3F6FB0))
            else Pair(Color(0xFF1F5FB0), Color(0xFF9CC2F5))
        // video: warm orange tones
        DuoHue.VIDEO -> if (d) Pair(Color(0xFFFFA882), Color(0xFFB4512C))
            else Pair(Color(0xFFBE4A22), Color(0xFFF2B39B))
        // voice: teal tones
        DuoHue.VOICE -> if (d) Pair(Color(0xFF6FE4D4), Color(0xFF17897C))
            else Pair(Color(0xFF0C7A6E), Color(0xFF8FD9CF))
    }
}

/** A duotone icon (filled + outlined, two colours) in a themed hue family. */
@Composable
fun DuotoneIcon(filled: ImageVector, outlined: ImageVector, hue: DuoHue, size: Dp = 24.dp, contentDescription: String? = null) {
    // duoTones returns (front, back), so the first value tints the outlined glyph and the second
    // tints the filled one.
    val (frontColor, backColor) = duoTones(hue)
    Box(contentAlignment = Alignment.Center) {
        // The filled glyph is drawn first so the outlined glyph sits on top of it in the Box.
        Icon(filled, null, Modifier.size(size), tint = backColor)
        Icon(outlined, contentDescription, Modifier.size(size), tint = frontColor)
    }
}

/** A context-menu item with a duotone icon. */
@Composable
fun DuotoneMenuItem(filled: ImageVector, outlined: ImageVector, hue: DuoHue, label: String, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(label, fontWeight = FontWeight.Medium) },
        onClick = onClick,
        leadingIcon = { DuotoneIcon(filled, outlined, hue, 26.dp) },
    )
}

/** Switch colours: the logo teal when on, the glass tint when off. */
@Composable
fun glassSwitchColors(): SwitchColors {
    return SwitchDefaults.colors(
        checkedThumbColor = Color.White,
        checkedTrackColor = LogoTeal,
        checkedBorderColor = LogoTeal,
        uncheckedThumbColor = MaterialTheme.colorScheme.outline,
        uncheckedTrackColor = glassColor(),
        uncheckedBorderColor = glassBorder(),
    )
}
