/*
 * Defines the app's look: the light and dark color schemes, message fonts, chat wallpapers and a
 * check of whether a wallpaper reads as dark. Nearly every composable here calls appIsDark, which
 * resolves AppTheme.darkMode, so gradients, glass colors and the Material scheme switch together.
 * QuickChatTheme builds the MaterialTheme from the accent colors of AppTheme.id and the font key
 * in AppTheme.font, then sets layout direction from I18n.isRtl. A wallpaper id is routed by its
 * form: empty, built-in drawable id, image path or URL, or preset gradient name; chatWallpaperBg
 * and rememberWallpaperIsDark both check built-in ids before image ids.
 */
package com.tallenia.talk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import coil.compose.rememberAsyncImagePainter
import com.tallenia.talk.R
import com.tallenia.talk.data.Server

/** Bundled Cairo variable font, registered per weight via the weight variation axis. */
private fun cairo(weight: Int) = Font(
    R.font.cairo, FontWeight(weight), variationSettings = FontVariation.Settings(FontVariation.weight(weight))
)
/**
 * All four entries point at the same font resource, each with a different value on the weight
 * axis, so one bundled file serves weights 400 to 700.
 */
val Cairo = FontFamily(cairo(400), cairo(500), cairo(600), cairo(700))

/** Message font choices; a null family means the default font. */
val messageFonts = listOf(
    MsgFont("default", "افتراضي", null),
    MsgFont("cairo", "Cairo", Cairo),
    MsgFont("serif", "Serif", FontFamily.Serif),
    MsgFont("sans", "Sans", FontFamily.SansSerif),
    MsgFont("mono", "Mono", FontFamily.Monospace),
)

/**
 * Null, empty and "default" all give null, meaning callers keep their own font; unknown keys also
 * give null through firstOrNull, e.g. "mono" gives FontFamily.Monospace but "comic" gives null.
 */
fun fontFamilyOf(key: String?): FontFamily? = if (key.isNullOrEmpty() || key == "default") null
    else messageFonts.firstOrNull { it.key == key }?.family

/** The current Material typography with every style switched to [Cairo]. */
private val CairoTypography: Typography
    /**
     * The getter is composable because it reads MaterialTheme.typography, so the result copies
     * whatever theme encloses the caller rather than fixed defaults.
     */
    @Composable get() {
        val t = MaterialTheme.typography
        // The local extension changes only the family, so each style keeps its size, weight and
        // spacing.
        fun TextStyle.c() = copy(fontFamily = Cairo)
        return Typography(
            displayLarge = t.displayLarge.c(), displayMedium = t.displayMedium.c(), displaySmall = t.displaySmall.c(),
            headlineLarge = t.headlineLarge.c(), headlineMedium = t.headlineMedium.c(), headlineSmall = t.headlineSmall.c(),
            titleLarge = t.titleLarge.c(), titleMedium = t.titleMedium.c(), titleSmall = t.titleSmall.c(),
            bodyLarge = t.bodyLarge.c(), bodyMedium = t.bodyMedium.c(), bodySmall = t.bodySmall.c(),
            labelLarge = t.labelLarge.c(), labelMedium = t.labelMedium.c(), labelSmall = t.labelSmall.c(),
        )
    }

/**
 * Each preset has light and dark gradient stops, top to bottom; "default" must stay at index 0
 * because presetById falls back to it, and its stops match appBackground.
 */
val wallpaperPresets = listOf(
    WallpaperPreset("default", listOf(Color(0xFFE6F2FD), Color(0xFFF3F8FD), Color(0xFFFBFDFF)), listOf(Color(0xFF0B1620), Color(0xFF0C141D), Color(0xFF102234))),
    WallpaperPreset("sky", listOf(Color(0xFFD5ECFB), Color(0xFFEAF5FE)), listOf(Color(0xFF0A1A2A), Color(0xFF0E2336))),
    WallpaperPreset("mint", listOf(Color(0xFFDDF3E6), Color(0xFFF0FBF4)), listOf(Color(0xFF0B1E16), Color(0xFF102A20))),
    WallpaperPreset("sand", listOf(Color(0xFFF7EEDD), Color(0xFFFDF8EE)), listOf(Color(0xFF221C12), Color(0xFF2C2418))),
    WallpaperPreset("rose", listOf(Color(0xFFFBE3EA), Color(0xFFFEF0F4)), listOf(Color(0xFF25121A), Color(0xFF301822))),
    WallpaperPreset("lavender", listOf(Color(0xFFEBE4FB), Color(0xFFF5F1FE)), listOf(Color(0xFF17122A), Color(0xFF1E1836))),
    WallpaperPreset("graphite", listOf(Color(0xFFE9ECEF), Color(0xFFF4F6F8)), listOf(Color(0xFF14181C), Color(0xFF1B2127))),
    WallpaperPreset("dusk", listOf(Color(0xFFE7E9F6), Color(0xFFEFF1FA)), listOf(Color(0xFF0E1026), Color(0xFF151933))),
)

/**
 * Unknown ids fall back to the first preset instead of failing, e.g. "ocean" renders the "default"
 * gradient.
 */
private fun presetById(id: String) = wallpaperPresets.firstOrNull { it.id == id } ?: wallpaperPresets[0]

@Composable
fun wallpaperBrush(id: String): Brush {
    val p = presetById(id)
    // The stop list is picked by the app dark flag, not by the wallpaper itself.
    return Brush.verticalGradient(if (appIsDark()) p.dark else p.light)
}

/** Uploaded (`/files/…`) or remote (`http…`) image wallpaper ids. */
fun isImageWallpaper(id: String?) = id != null && (id.startsWith("/files/") || id.startsWith("http"))

/** Paints an image wallpaper, or the preset gradient for any other id. */
@Composable
fun androidx.compose.ui.Modifier.wallpaperBg(id: String): androidx.compose.ui.Modifier =
    if (isImageWallpaper(id)) this.paint(rememberAsyncImagePainter(Server.resolve(id)), contentScale = ContentScale.Crop)
    else this.background(wallpaperBrush(id))

/**
 * chatWallpaperBg checks these ids before image and preset ids, so an id added here that matches a
 * preset id would show the drawable there and never the gradient.
 */
val builtInWallpapers = listOf(
    BuiltInWallpaper("doodle", R.drawable.chat_bg_doodle),
    BuiltInWallpaper("w02", R.drawable.chat_bg_02), BuiltInWallpaper("w03", R.drawable.chat_bg_03),
    BuiltInWallpaper("w04", R.drawable.chat_bg_04), BuiltInWallpaper("w05", R.drawable.chat_bg_05),
    BuiltInWallpaper("w06", R.drawable.chat_bg_06), BuiltInWallpaper("w07", R.drawable.chat_bg_07),
    BuiltInWallpaper("w08", R.drawable.chat_bg_08), BuiltInWallpaper("w09", R.drawable.chat_bg_09),
    BuiltInWallpaper("w10", R.drawable.chat_bg_10), BuiltInWallpaper("w11", R.drawable.chat_bg_11),
    BuiltInWallpaper("w12", R.drawable.chat_bg_12), BuiltInWallpaper("w13", R.drawable.chat_bg_13),
    BuiltInWallpaper("w14", R.drawable.chat_bg_14),
)

/** Drawable for a built-in wallpaper id, or null if the id is not built-in. */
fun builtInWallpaperRes(id: String?): Int? = builtInWallpapers.firstOrNull { it.id == id }?.res

/** The chat background: with no id, the app background in dark mode or the doodle in light mode;
 * otherwise the built-in drawable or the preset gradient. Image wallpapers leave the modifier unchanged. */
@Composable
fun androidx.compose.ui.Modifier.chatWallpaperBg(id: String?): androidx.compose.ui.Modifier = when {
    // With no id, dark mode gets the plain app gradient while light mode gets the doodle drawable.
    id.isNullOrEmpty() -> if (appIsDark()) this.background(appBackground())
        else this.paint(androidx.compose.ui.res.painterResource(R.drawable.chat_bg_doodle), contentScale = ContentScale.Crop)
    // The second lookup returns the same non-null drawable the condition just found.
    builtInWallpaperRes(id) != null -> this.paint(androidx.compose.ui.res.painterResource(builtInWallpaperRes(id)!!), contentScale = ContentScale.Crop)
    // Image ids add no background in this modifier.
    isImageWallpaper(id) -> this
    else -> this.background(wallpaperBrush(id))
}

/** Average luminance (0..1) of an image, sampled on a 16×16 grid from a small decode of it;
 * null if it can't be loaded as a bitmap. */
private suspend fun imageBrightness(ctx: android.content.Context, model: Any): Float? = runCatching {
    // Decoding at size 24 keeps sampling cheap, and allowHardware(false) is needed because
    // getPixel cannot read a hardware bitmap.
    val req = coil.request.ImageRequest.Builder(ctx).data(model).size(24).allowHardware(false).build()
    val result = coil.Coil.imageLoader(ctx).execute(req)
    // Only a successful result holding a BitmapDrawable is sampled; errors and other drawable
    // types give null.
    val bmp = (result as? coil.request.SuccessResult)?.drawable?.let { it as? android.graphics.drawable.BitmapDrawable }?.bitmap
        ?: return@runCatching null
    var sum = 0.0; var count = 0
    // Steps aim for about 16 samples per axis: a 48×40 bitmap gets stepX 3 and stepY 2, sampling
    // 16×20 = 320 pixels, while a 24×18 bitmap gets step 1 and reads all 432.
    val stepX = maxOf(1, bmp.width / 16); val stepY = maxOf(1, bmp.height / 16)
    for (y in 0 until bmp.height step stepY) for (x in 0 until bmp.width step stepX) {
        val px = bmp.getPixel(x, y)
        // Channels are taken from the packed ARGB int; alpha is ignored, so transparent pixels
        // count by their color.
        val r = (px shr 16 and 0xFF) / 255.0; val g = (px shr 8 and 0xFF) / 255.0; val b = (px and 0xFF) / 255.0
        // Rec. 601 luma weights sum to 1, so each sample and the average stay within 0..1.
        sum += 0.299 * r + 0.587 * g + 0.114 * b; count++
    }
    // Count is zero only for a bitmap with zero width or height.
    if (count == 0) null else (sum / count).toFloat()
}.getOrNull()

/** Whether a chat background reads as dark. Gradients follow the app's dark flag; built-in drawables
 * and image wallpapers are sampled and count as dark when their average luminance is below 0.55. */
@Composable
fun rememberWallpaperIsDark(bgId: String?): Boolean {
    // The app dark flag is the answer for gradients and the starting value for images until
    // sampling finishes.
    val dark = appIsDark()
    val drawable = builtInWallpaperRes(bgId)
    val isImg = isImageWallpaper(bgId)
    // Gradient ids return here, before any state or effect is created.
    if (drawable == null && !isImg) return dark
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Keyed on bgId only, so a new wallpaper resets to the current dark flag, but a dark mode
    // change alone keeps the last sampled result.
    val result = androidx.compose.runtime.remember(bgId) { androidx.compose.runtime.mutableStateOf(dark) }
    androidx.compose.runtime.LaunchedEffect(bgId) {
        // A built-in drawable's resource id is passed to Coil directly; other ids are resolved
        // through Server.resolve.
        val m = drawable ?: bgId?.let { Server.resolve(it) } ?: return@LaunchedEffect
        val lum = imageBrightness(ctx, m)
        // The 0.55 threshold decides the result, e.g. an average of 0.40 marks dark and 0.70 marks
        // light; a failed load leaves the starting value in place.
        if (lum != null) result.value = lum < 0.55f
    }
    return result.value
}

/** Resolve the app dark flag for the chosen [DarkMode] (system reads from the composition). */
@Composable
fun appIsDark(): Boolean = when (AppTheme.darkMode) {
    DarkMode.LIGHT -> false
    DarkMode.DARK -> true
    // SYSTEM reads isSystemInDarkTheme, so the result follows system configuration changes on
    // recomposition.
    DarkMode.SYSTEM -> isSystemInDarkTheme()
}

/** Same as [appIsDark]. */
val isDarkTheme: Boolean
    @Composable get() = appIsDark()

private val BrandBlue = Color(0xFF2E9BE6)
private val BrandBlueDeep = Color(0xFF1577C7)

/**
 * QuickChatTheme replaces primary, onPrimary, secondary and tertiary from this scheme, so edits to
 * those roles here have no effect under it.
 */
private val LightColors = lightColorScheme(
    primary = BrandBlue, onPrimary = Color.White,
    primaryContainer = Color(0xFFD4EBFB), onPrimaryContainer = Color(0xFF07314F),
    secondary = Color(0xFF3F8FD6),
    secondaryContainer = Color(0xFFE2EFFA), onSecondaryContainer = Color(0xFF0C2F4C),
    tertiary = Color(0xFF26A69A),
    background = Color(0xFFF3F8FD), onBackground = Color(0xFF121A22),
    surface = Color.White, onSurface = Color(0xFF141C24),
    surfaceVariant = Color(0xFFE7EFF7), onSurfaceVariant = Color(0xFF55606C),
    outline = Color(0xFFBECBD8), outlineVariant = Color(0xFFD7E1EC),
)

/**
 * Roles not listed keep the Material3 dark defaults; the same four roles are replaced in
 * QuickChatTheme.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF63B8F2), onPrimary = Color(0xFF042138),
    primaryContainer = Color(0xFF155088), onPrimaryContainer = Color(0xFFD4EBFB),
    secondary = Color(0xFF8FC4EF),
    secondaryContainer = Color(0xFF173044), onSecondaryContainer = Color(0xFFD4EBFB),
    tertiary = Color(0xFF80CBC4),
    background = Color(0xFF0C141D), onBackground = Color(0xFFE6EDF4),
    surface = Color(0xFF131E29), onSurface = Color(0xFFE6EDF4),
    surfaceVariant = Color(0xFF1E2C38), onSurfaceVariant = Color(0xFFA9B7C4),
    outline = Color(0xFF3A4A58), outlineVariant = Color(0xFF263542),
)

/**
 * Its stops equal the "default" wallpaper preset, so both look the same unless one is edited
 * alone.
 */
@Composable
fun appBackground(): Brush =
    if (appIsDark()) Brush.verticalGradient(
        listOf(Color(0xFF0B1620), Color(0xFF0C141D), Color(0xFF102234))
    ) else Brush.verticalGradient(
        listOf(Color(0xFFE6F2FD), Color(0xFFF3F8FD), Color(0xFFFBFDFF))
    )

/**
 * A 72% opaque fill lets the background show through panels in both modes.
 */
@Composable
fun glassColor(): Color = if (appIsDark()) Color(0xFF16222E).copy(alpha = 0.72f) else Color.White.copy(alpha = 0.72f)

/**
 * The border is white in both modes; only its opacity changes.
 */
@Composable
fun glassBorder() = Color.White.copy(alpha = if (appIsDark()) 0.08f else 0.55f)

/**
 * App theme: the light or dark base scheme, with primary, secondary and tertiary taken from the
 * accent of the selected theme id, plus the chosen font and the current layout direction.
 */
@Composable
fun QuickChatTheme(content: @Composable () -> Unit) {
    val dark = appIsDark()
    val style = AppTheme.id
    val base = if (dark) DarkColors else LightColors
    // The accent comes from the selected theme style, one color per mode.
    val accent = if (dark) style.accentDark else style.accentLight
    val scheme = base.copy(
        primary = accent,
        onPrimary = if (dark) Color(0xFF07212F) else Color.White,
        secondary = accent, tertiary = accent,
    )
    // A null family keeps the Material default family in styled.
    val fam = fontFamilyOf(AppTheme.font)
    // Starting from fresh Material defaults, not the enclosing typography, keeps nested themes
    // from applying the weight bump twice.
    val defaults = androidx.compose.material3.Typography()
    val typo = androidx.compose.material3.Typography(
        displayLarge = defaults.displayLarge.styled(fam), displayMedium = defaults.displayMedium.styled(fam), displaySmall = defaults.displaySmall.styled(fam),
        headlineLarge = defaults.headlineLarge.styled(fam), headlineMedium = defaults.headlineMedium.styled(fam), headlineSmall = defaults.headlineSmall.styled(fam),
        titleLarge = defaults.titleLarge.styled(fam), titleMedium = defaults.titleMedium.styled(fam), titleSmall = defaults.titleSmall.styled(fam),
        bodyLarge = defaults.bodyLarge.styled(fam), bodyMedium = defaults.bodyMedium.styled(fam), bodySmall = defaults.bodySmall.styled(fam),
        labelLarge = defaults.labelLarge.styled(fam), labelMedium = defaults.labelMedium.styled(fam), labelSmall = defaults.labelSmall.styled(fam),
    )
    // LocalContentColor is set to onSurface so text and icons without their own color match the
    // surface.
    androidx.compose.material3.MaterialTheme(colorScheme = scheme, typography = typo) {
        // Layout direction follows the current language
        androidx.compose.runtime.CompositionLocalProvider(
            androidx.compose.ui.platform.LocalLayoutDirection provides
                if (I18n.isRtl) androidx.compose.ui.unit.LayoutDirection.Rtl else androidx.compose.ui.unit.LayoutDirection.Ltr,
            androidx.compose.material3.LocalContentColor provides scheme.onSurface,
        ) {
            // Content sees both the theme and the layout direction, since the provider sits inside
            // MaterialTheme.
            content()
        }
    }
}

/** Apply the chosen font (or keep the style's own when none) and use Medium in place of a normal or unset weight. */
private fun androidx.compose.ui.text.TextStyle.styled(family: androidx.compose.ui.text.font.FontFamily?): androidx.compose.ui.text.TextStyle =
    copy(
        fontWeight = if (fontWeight == null || fontWeight == androidx.compose.ui.text.font.FontWeight.Normal) androidx.compose.ui.text.font.FontWeight.Medium else fontWeight,
        fontFamily = family ?: fontFamily,
    )
