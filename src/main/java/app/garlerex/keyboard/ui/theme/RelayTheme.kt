/*
 * Defines light and dark colour tokens, resolves them into a RelayColors set, and installs that
 * set together with a matching Material colour scheme and Geist typography. RelayAppTheme reads
 * the stored appearance mode, turns it into a dark flag and passes it to RelayTheme. RelayTheme
 * provides the tokens through LocalRelayColors and wraps the content in MaterialTheme, so screens
 * can read either RelayTheme.colors or MaterialTheme. Outside a RelayTheme, RelayTheme.colors
 * falls back to the light set. RelayMark draws the brand glyph scaled to whatever size its canvas
 * gets.
 */
package app.garlerex.keyboard.ui.theme

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import app.garlerex.keyboard.R
import androidx.compose.ui.unit.dp

/**
 * The Relay design system, as a Compose theme.
 */

// Light / dark token pairs.
private val CreamL = Color(0xFFFFFFEB)
/**
 * The L values are read only by the light branches and the D values only by the dark branches of
 * RelayColors.of and RelayTheme, so a changed token must be changed in both places.
 */
private val CreamD = Color(0xFF131419)
private val CardL = Color(0xFFFFFFFF)
private val CardD = Color(0xFF1E2028)
private val InkL = Color(0xFF1A1A1A)
private val InkD = Color(0xFFEEEEF2)
private val SubL = Color(0xFF8A8A80)
private val SubD = Color(0xFF9EA1B0)
private val LineL = Color(0xFFE4E4D0)
private val LineD = Color(0xFF34363F)

// Shared accent / extras.
private val Accent = Color(0xFF5B7BFF)        // single accent
private val Lav = Color(0xFFA199CC)
/**
 * The green pair reaches screens only through RelayColors; the Material scheme below never sees
 * it.
 */
private val GreenL = Color(0xFF296B4C)
private val GreenD = Color(0xFF8CC7A3)

/** The resolved token set the design screens read directly. */
class RelayColors(
    val cream: Color, val card: Color, val ink: Color, val sub: Color, val line: Color,
    val green: Color, val darkTheme: Boolean,
) {
    // These aliases are getters, so they always follow the constructor values rather than copying
    // them.
    val rule: Color get() = line
    /** Accent-as-text variant. */
    val accentSoft: Color get() = if (darkTheme) Color(0xFF7785A0) else Color(0xFF4A5A72)
    // Names the screens use for the same tokens.
    val ground: Color get() = cream
    // Every theme gets the same accent; this is not affected by darkTheme.
    val accent: Color get() = Accent
    val dark: Boolean get() = darkTheme
    // The pill inverts ink and cream, so a pill is dark with cream text in light mode and light
    // with dark text in dark mode.
    val pill: Color get() = ink
    val pillText: Color get() = cream

    companion object {
        /**
         * The arguments are positional in the order cream, card, ink, sub, line, green, so they
         * must match the constructor order.
         */
        fun of(dark: Boolean): RelayColors =
            if (dark) RelayColors(
                CreamD, CardD, InkD, SubD, LineD, GreenD, darkTheme = true
            ) else RelayColors(
                CreamL, CardL, InkL, SubL, LineL, GreenL, darkTheme = false
            )
    }
}

// Defaults to light until RelayTheme provides the real scheme.
val LocalRelayColors: androidx.compose.runtime.ProvidableCompositionLocal<RelayColors> =
    staticCompositionLocalOf { RelayColors.of(false) }

// Card corner radius 18; fully-rounded pill buttons.
val CardShape = RoundedCornerShape(18.dp)
/**
 * CardShape and cardShape would both compile to a JVM getter named getCardShape, so the lower-case
 * alias needs its own JVM name to avoid a clash.
 */
@get:JvmName("cardShapeLower")
val cardShape = CardShape
/**
 * The 50 is a percentage of the shorter side, which makes the ends fully round at any height.
 */
val PillShape = RoundedCornerShape(50)

val Geist = FontFamily(
    Font(R.font.geist_regular, FontWeight.Normal),
    Font(R.font.geist_medium, FontWeight.Medium),
    Font(R.font.geist_semibold, FontWeight.SemiBold),
    Font(R.font.geist_bold, FontWeight.Bold),
)
/**
 * This JVM name is needed for the same reason as cardShapeLower, since Geist and geist have the
 * same getter name.
 */
@get:JvmName("geistLower")
val geist = Geist

// Geist for headings, titles, body and labels.
private val RelayTypography = Typography().let { base ->
    base.copy(
        headlineLarge = base.headlineLarge.copy(fontFamily = Geist, fontWeight = FontWeight.Medium),
        headlineMedium = base.headlineMedium.copy(fontFamily = Geist, fontWeight = FontWeight.Medium),
        headlineSmall = base.headlineSmall.copy(fontFamily = Geist, fontWeight = FontWeight.Medium),
        displaySmall = base.displaySmall.copy(fontFamily = Geist, fontWeight = FontWeight.Medium),
        titleLarge = base.titleLarge.copy(fontFamily = Geist, fontWeight = FontWeight.SemiBold),
        bodyLarge = base.bodyLarge.copy(fontFamily = Geist),
        bodyMedium = base.bodyMedium.copy(fontFamily = Geist),
        bodySmall = base.bodySmall.copy(fontFamily = Geist),
        labelLarge = base.labelLarge.copy(fontFamily = Geist),
    )
}

/** The theme's tokens, as `RelayTheme.colors` inside a [RelayTheme]. */
object RelayTheme {
    val colors: RelayColors
        @Composable get() = LocalRelayColors.current
}

/** The appearance the user chose: "dark", "light", or anything else to follow the system. */
object AppearancePrefs {
    private const val PREFS = "relay_appearance"
    private const val KEY_MODE = "mode"

    /**
     * The default "system" is returned when nothing has been saved, and the elvis catches a stored
     * null.
     */
    fun mode(context: Context): String = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_MODE, "system") ?: "system"

    /**
     * Nothing here observes the preference, so a new mode shows only when RelayAppTheme next
     * composes.
     */
    fun setMode(context: Context, mode: String) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_MODE, mode).apply()
}

/** [RelayTheme] after [AppearancePrefs.mode]. */
@Composable
fun RelayAppTheme(content: @Composable () -> Unit) {
    // For example, "light" gives false, while "system" or any unknown string follows
    // isSystemInDarkTheme().
    val dark = when (AppearancePrefs.mode(LocalContext.current)) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    RelayTheme(dark, content)
}

@Composable
fun RelayTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val tokens = RelayColors.of(darkTheme)
    // Map the tokens onto a Material scheme; ink is the "primary"/on content colour.
    val scheme = if (darkTheme) {
        darkColorScheme(
            primary = InkD, onPrimary = CreamD, secondary = Accent,
            background = CreamD, onBackground = InkD, surface = CardD,
            onSurface = InkD, surfaceVariant = CardD, onSurfaceVariant = SubD,
            outline = LineD,
        )
    } else {
        // In light mode onPrimary is pure white rather than the cream ground used as onPrimary in
        // dark mode.
        lightColorScheme(
            primary = InkL, onPrimary = Color.White, secondary = Accent,
            background = CreamL, onBackground = InkL, surface = CardL,
            onSurface = InkL, surfaceVariant = CardL, onSurfaceVariant = SubL,
            outline = LineL,
        )
    }
    // The tokens are provided outside MaterialTheme, so the content sees both the Relay tokens and
    // the Material scheme.
    CompositionLocalProvider(LocalRelayColors provides tokens) {
        MaterialTheme(colorScheme = scheme, typography = RelayTypography, content = content)
    }
}

/**
 * The brand glyph — two chevrons, the back one fainter and shifted right.
 */
@Composable
fun RelayMark(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // The stroke width scales with the canvas width; for a 100×100 canvas sw is 13.
        val sw = w * 0.13f
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        fun chevron(offsetX: Float): Path = Path().apply {
            // For 100×100 the front chevron runs (24,22) → (52,50) → (24,78).
            moveTo(0.24f * w + offsetX, 0.22f * h)
            lineTo(0.52f * w + offsetX, 0.5f * h)
            lineTo(0.24f * w + offsetX, 0.78f * h)
        }
        // The back chevron is shifted 26 to (50,22) → (78,50) → (50,78), and it is drawn first so
        // the front one paints over where they overlap.
        drawPath(chevron(0.26f * w), color.copy(alpha = 0.45f), style = stroke)   // back (fainter, shifted)
        drawPath(chevron(0f), color, style = stroke)                               // front
    }
}
