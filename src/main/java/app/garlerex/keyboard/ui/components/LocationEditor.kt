/*
 * Renders a location card with an address, formatted coordinates, a tappable link that opens a map
 * app, and an optional map tile above them. LocationPinCard draws only what it is given.
 * ResolvedLocationCard keeps the tile in remembered state, fetches it again through OsmTileCache
 * whenever the coordinates change, and passes it down. The link calls openInMaps, which tries a
 * geo: URI first and falls back to a web maps URL if that launch throws.
 */
package app.garlerex.keyboard.ui.components

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garlerex.keyboard.ui.theme.RelayTheme
import app.garlerex.keyboard.ui.theme.cardShape
import java.util.Locale

/**
 * Short-form location card: resolved address + lat,lng + "Open in Maps"
 * deep-link + optional map tile preview.
 *
 * The address + action row render without the tile; when a bitmap is
 * supplied it is shown above them. No spinner, no blank space.
 */
@Composable
fun LocationPinCard(
    address: String,
    lat: Double?,
    lng: Double?,
    modifier: Modifier = Modifier,
    bitmap: Bitmap? = null,
) {
    val colors = RelayTheme.colors
    // The context is read here during composition because the clickable lambda below runs outside
    // composition, where LocalContext.current cannot be read.
    val ctx = LocalContext.current

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.card, cardShape)
            .border(BorderStroke(1.dp, colors.line), cardShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With no bitmap, the column starts straight at the address row, so no space is held for a
        // tile that may never arrive.
        if (bitmap != null) {
            // Map tile with a pin pseudo-marker sitting on top in the centre.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp)
                    .clip(RoundedCornerShape(10.dp)),
            ) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Map preview",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Padding is applied after size, so the box keeps its centred 34dp footprint but
                // the glyph is drawn in its upper 20dp. This lifts the pin so its point sits near
                // the tile centre.
                Icon(
                    imageVector = Icons.Filled.Place,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(34.dp)
                        .padding(bottom = 14.dp), // nudge pin right above centre
                    tint = Color(0xFFD4453A),
                )
            }
            Spacer(Modifier.height(10.dp))
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.Place, contentDescription = null,
                modifier = Modifier.size(18.dp), tint = colors.accent,
            )
            // An empty or whitespace-only address shows the placeholder. weight(1f) makes a long
            // address wrap inside the remaining width instead of pushing past the row.
            Text(
                text = address.ifBlank { "No address set" },
                color = colors.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(start = 8.dp).weight(1f),
            )
        }

        // The coordinates and the Maps link appear only when both values are present. If either is
        // null, both are hidden.
        if (lat != null && lng != null) {
            // Locale.ROOT keeps a dot decimal separator on every device. For example, 52.520008
            // and 13.404954 become "52.52001, 13.40495". The 26dp start inset equals the 18dp icon
            // plus the 8dp text padding, so this line aligns under the address.
            Text(
                text = "%.5f, %.5f".format(Locale.ROOT, lat, lng),
                color = colors.sub,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 26.dp, top = 4.dp),
            )
            Row(
                modifier = Modifier
                    .padding(start = 26.dp, top = 8.dp)
                    .clickable { openInMaps(ctx, lat, lng) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.OpenInNew, contentDescription = null,
                    modifier = Modifier.size(14.dp), tint = colors.accent,
                )
                // The leading spaces make the gap after the icon.
                Text(
                    "  Open in Maps",
                    color = colors.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/** Variant that fetches its own tile whenever the coordinates change. Convenient
 *  for callers that don't already hold a bitmap. */
@Composable
fun ResolvedLocationCard(
    address: String,
    lat: Double?,
    lng: Double?,
    modifier: Modifier = Modifier,
) {
    // The tile starts null, so the first frame shows the card without an image. remember keeps a
    // fetched bitmap across recompositions.
    var tile by remember { mutableStateOf<Bitmap?>(null) }
    // Keyed on lat and lng, so a change to either cancels the previous effect coroutine and starts
    // a new one. Setting null when a coordinate is missing clears any tile left from an earlier
    // location.
    LaunchedEffect(lat, lng) {
        tile = if (lat != null && lng != null) OsmTileCache.fetch(lat, lng) else null
    }
    LocationPinCard(address, lat, lng, modifier, tile)
}

private fun openInMaps(ctx: Context, lat: Double, lng: Double) {
    // Plain Double.toString interpolation puts the point in both the path and the q parameter. For
    // example, 1.5 and 2.0 give "geo:1.5,2.0?q=1.5,2.0".
    val uri = Uri.parse("geo:$lat,$lng?q=$lat,$lng")
    val intent = Intent(Intent.ACTION_VIEW, uri)
    // If no installed app handles geo: URIs, startActivity throws, and the catch moves on to the
    // web URL.
    try {
        ctx.startActivity(intent)
    } catch (_: Throwable) {
        // FLAG_ACTIVITY_NEW_TASK lets this launch start from a context that is not an Activity.
        val fallback = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://maps.google.com/?q=$lat,$lng"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(fallback)
    }
}
