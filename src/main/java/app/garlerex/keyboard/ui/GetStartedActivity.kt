/*
 * Shows the first-run sign-in screen and records how the user chose to continue before handing
 * control back through onComplete. GetStarted keeps the typed email and an optional note in
 * remembered state, and recomputes from the trimmed email on each recomposition whether Continue
 * is enabled. Google, Apple and Microsoft buttons appear only when OAuthConfig reports them
 * configured; they start OAuthSignIn and do not call onComplete themselves. Continue saves the
 * email through AccountStore.save and the device-only link calls AccountStore.skip, each followed
 * by onComplete. ProviderButton draws every bordered provider row.
 */
package app.garlerex.keyboard.ui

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garlerex.keyboard.R
import app.garlerex.keyboard.ui.theme.RelayColors
import app.garlerex.keyboard.ui.theme.RelayTheme
import app.garlerex.keyboard.ui.theme.geist

/**
 * First-open sign-in screen: OAuth providers where configured, an email
 * identity, or "Just use it on this device" to skip signing in.
 */
@Composable
fun GetStarted(onComplete: () -> Unit) {
  val colors = RelayTheme.colors
  val context = LocalContext.current
  val haptics = rememberHaptics()
  var email by remember { mutableStateOf("") }
  // A null message hides the note under Continue. The SSO button sets it, and every OAuth button
  // clears it, so an old note does not linger after a real sign-in attempt.
  var message by remember { mutableStateOf<String?>(null) }
  val trimmedEmail = email.trim()
  val canSubmit = trimmedEmail.contains("@") && trimmedEmail.contains(".") && trimmedEmail.length >= 5

  Box(modifier = Modifier.fillMaxSize().background(colors.ground)) {
    Column(
      modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(start = 18.dp, top = 48.dp, end = 18.dp, bottom = 32.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Row(
        modifier = Modifier.reveal(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        AnimatedRelayMark(color = colors.ink, modifier = Modifier.size(30.dp))
        Text(
          buildAnnotatedString {
            // The two leading spaces make the gap between the mark and the word, and only the
            // final letter takes the accent colour.
            append("  Rela")
            withStyle(SpanStyle(color = colors.accent)) { append("y") }
          },
          color = colors.ink,
          fontSize = 22.sp,
          fontWeight = FontWeight.SemiBold,
          fontFamily = geist,
        )
      }

      Spacer(Modifier.height(24.dp))

      Column(
        modifier = Modifier
          .fillMaxWidth()
          .reveal(90)
          .background(colors.card, RoundedCornerShape(24.dp))
          .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Text(
          "Get started",
          color = colors.ink,
          fontSize = 34.sp,
          fontFamily = geist,
          modifier = Modifier.padding(vertical = 6.dp),
        )

        // OAuth providers (wired where configured).
        if (OAuthConfig.isGoogleConfigured()) {
          ProviderButton("Continue with Google", R.drawable.ic_provider_google) {
            haptics.impact()
            // The OAuth result is not handled here. This lambda neither saves an account nor calls
            // onComplete, so the screen stays put until something else finishes the flow.
            message = null
            // The lowercase provider name passed here is the only thing that tells OAuthSignIn
            // which provider to use.
            OAuthSignIn.start(context, "google")
          }
        }
        if (OAuthConfig.isAppleConfigured()) {
          ProviderButton("Continue with Apple", R.drawable.ic_provider_apple, tint = colors.ink) {
            haptics.impact()
            message = null
            OAuthSignIn.start(context, "apple")
          }
        }
        if (OAuthConfig.isMicrosoftConfigured()) {
          ProviderButton("Continue with Microsoft", R.drawable.ic_provider_microsoft) {
            haptics.impact()
            message = null
            OAuthSignIn.start(context, "microsoft")
          }
        }

        // SSO is not available yet; tapping it shows a "coming soon" note.
        ProviderButton("Continue with SSO", R.drawable.ic_provider_sso, tint = colors.sub) {
          haptics.selection()
          message = "SSO sign-in is coming soon. Use your email for now."
        }

        Text("or", color = colors.sub, fontSize = 14.sp, modifier = Modifier.padding(vertical = 4.dp))

        TextField(
          value = email,
          onValueChange = { email = it },
          modifier = Modifier.fillMaxWidth(),
          textStyle = LocalTextStyle.current.copy(color = colors.ink, fontSize = 16.sp, fontFamily = geist),
          placeholder = { Text("Enter your email", color = colors.sub) },
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
          singleLine = true,
          colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            cursorColor = colors.accent,
            focusedIndicatorColor = colors.ink,
            unfocusedIndicatorColor = colors.line,
          ),
        )

        // Filled pill, enabled only once the email looks plausible.
        Box(
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .background(if (canSubmit) colors.pill else colors.sub, RoundedCornerShape(14.dp))
            .clickable(enabled = canSubmit) {
              haptics.success()
              // Trims again rather than reusing trimmedEmail, which gives the same value at tap
              // time. The save comes before onComplete so the identity is stored before the caller
              // moves on.
              AccountStore.save(context, "email", null, email.trim())
              onComplete()
            }
            .padding(vertical = 15.dp),
          contentAlignment = Alignment.Center,
        ) {
          Text("Continue", color = colors.pillText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }

        // Centred text so that a long note wraps evenly inside the card.
        message?.let {
          Text(
            it,
            color = colors.sub,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
            textAlign = TextAlign.Center,
          )
        }
      }

      Spacer(Modifier.height(22.dp))

      // Skips identity entirely and stays local.
      Row(
        modifier = Modifier.clickable {
          haptics.selection()
          // The skip is recorded before onComplete, just as Continue saves first, so the caller
          // sees a decided account state either way.
          AccountStore.skip(context)
          onComplete()
        },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // contentDescription is null because the text beside it already labels the row.
        Icon(Icons.Filled.Fingerprint, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.sub)
        Text(
          "  Just use it on this device",
          color = colors.sub,
          fontSize = 14.sp,
          fontWeight = FontWeight.Medium,
        )
      }

      // This sits outside the card, below the skip link, and is always shown.
      Text(
        "Your vault always stays on this device. Signing in just lets us recognise you for updates and Pro.",
        color = colors.sub,
        fontSize = 12.sp,
        modifier = Modifier.padding(start = 30.dp, top = 12.dp, end = 30.dp),
        textAlign = TextAlign.Center,
      )
    }
  }
}

/**
 * One full-width bordered provider button. [tint] colours the logo; null
 * leaves it untinted.
 */
@Composable
private fun ProviderButton(text: String, icon: Int, tint: Color? = null, onClick: () -> Unit) {
  val colors = RelayTheme.colors
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .border(1.2.dp, colors.line, RoundedCornerShape(14.dp))
      .clickable(onClick = onClick)
      .padding(horizontal = 18.dp, vertical = 15.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // contentDescription is null because the label text names the provider.
    Image(
      painter = painterResource(icon),
      contentDescription = null,
      modifier = Modifier.size(20.dp),
      colorFilter = tint?.let { ColorFilter.tint(it) },
    )
    // Leading spaces give the gap between logo and label, the same way as in the header wordmark.
    Text("  $text", color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
  }
}
