/*
 * Builds the home screen as one scrolling lazy list: a headline, the stats carousel, the add card,
 * the setup checklist, an optional info card and the recent vault items. Taps on the add card and
 * on recent rows go straight to the caller's callbacks. The setup checklist keeps its own state:
 * four step flags read from activation and prefs helpers, plus a hidden flag. It re-reads those
 * flags each time the lifecycle resumes and collapses to a single row once all four are true.
 * ChecklistStep draws each step of the checklist.
 */
package app.garlerex.keyboard.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import app.garlerex.keyboard.data.ActivationNudge
import app.garlerex.keyboard.data.AppStats
import app.garlerex.keyboard.data.AutofillActivationState
import app.garlerex.keyboard.data.FunnelPrefs
import app.garlerex.keyboard.data.KeyboardActivationState
import app.garlerex.keyboard.model.VaultItem
import app.garlerex.keyboard.ui.reveal
import app.garlerex.keyboard.ui.components.OutlinePillButton
import app.garlerex.keyboard.ui.components.PillButton
import app.garlerex.keyboard.ui.components.SoftCard
import app.garlerex.keyboard.ui.components.StatCarousel
import app.garlerex.keyboard.ui.theme.RelayTheme
import app.garlerex.keyboard.ui.theme.geist

/**
 * Home: headline, stats, the add card, the setup checklist, an optional
 * info card and the recent vault items.
 */
@Composable
fun HomeScreen(
    stats: AppStats,
    recents: List<VaultItem>,
    onScan: () -> Unit,
    onUpload: () -> Unit,
    onAdd: () -> Unit,
    onOpenItem: (VaultItem) -> Unit,
    modifier: Modifier = Modifier,
    showCard: Boolean = false,
    cardTitle: String = "",
    cardBody: String = "",
) {
    // Colors are read once here and captured by every item lambda below, so all sections share the
    // same palette.
    val c = RelayTheme.colors
    // Each item block below becomes one lazy item, shown in the order written; content padding
    // gives 20 dp around the whole list and spacedBy puts 16 dp between items.
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Text(
                text = buildAnnotatedString {
                    // Two styled spans in one annotated string; the trailing newline in the first
                    // span forces the second span onto its own line while both share one font size
                    // and weight.
                    withStyle(SpanStyle(color = c.ink)) { append("Stop retyping your life.\n") }
                    withStyle(SpanStyle(color = c.accent)) { append("Relay it.") }
                },
                modifier = Modifier.reveal(),
                fontSize = 30.sp, lineHeight = 37.sp, fontWeight = FontWeight.Bold,
                fontFamily = geist,
            )
        }
        item {
            Box(modifier = Modifier.reveal(80)) {
                StatCarousel(stats)
            }
        }
        // Add to the vault: scan, upload, or type it in.
        item {
            Box(modifier = Modifier.reveal(240)) {
                AddCard(onScan = onScan, onUpload = onUpload, onAdd = onAdd)
            }
        }
        // The checklist has no reveal wrapper and decides for itself whether to draw anything, so
        // this item is always added even when the card is hidden.
        item { OnboardingChecklistCard() }

        // The info card is added only when showCard is true, so the empty default title and body
        // are never drawn unless the caller passes showCard without text.
        if (showCard) {
            item {
                SoftCard(modifier = Modifier.reveal(300)) {
                    Column(Modifier.padding(4.dp)) {
                        Text(cardTitle, color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
                        Text(cardBody, color = c.sub, fontSize = 13.sp, lineHeight = 18.sp)
                    }
                }
            }
        }

        // The heading and the rows are added together only for a non-empty list, so a "Recent"
        // heading never appears with nothing under it.
        if (recents.isNotEmpty()) {
            item { SectionTitle("Recent") }
            // Keys tie each row's lazy state to the item id across reorders, and ids must be
            // unique within recents because LazyColumn rejects a key that is already in use.
            items(recents, key = { it.id }) { item ->
                RecentItem(item, onOpenItem = onOpenItem)
            }
        }
        // Adds 80 dp of blank space after the last item, on top of the 20 dp bottom content
        // padding, so the final row can scroll further up.
        item { androidx.compose.foundation.layout.Spacer(Modifier.height(80.dp)) }
    }
}

/**
 * Lays out a title, a short description, a full-width scan button and a row of two outline
 * buttons; the three callbacks are passed through unchanged and nothing is remembered here.
 */
@Composable
private fun AddCard(onScan: () -> Unit, onUpload: () -> Unit, onAdd: () -> Unit) {
    val c = RelayTheme.colors
    SoftCard(modifier = Modifier.fillMaxWidth()) {
        Text("Add to your vault", color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "Scan a passport or licence and the details fill themselves, or type any detail in.",
            color = c.sub, fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            // As the only weighted child in its row, the scan button stretches to the full card
            // width.
            PillButton(
                text = "Scan a document",
                onClick = onScan,
                modifier = Modifier.weight(1f),
                leadingIcon = Icons.Filled.DocumentScanner,
            )
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            // Both outline buttons have weight 1f, so they split the row width equally after the
            // 10 dp gap.
            OutlinePillButton("Upload", onUpload, modifier = Modifier.weight(1f), leadingIcon = Icons.Filled.Upload)
            OutlinePillButton("Type it in", onAdd, modifier = Modifier.weight(1f), leadingIcon = Icons.Filled.Edit)
        }
    }
}

/**
 * "Get set up" — a four-step checklist (keyboard enabled, keyboard selected,
 * tried it, autofill on) guiding the user through activation. Once all four
 * are done it collapses to a single "You're set up" row; a "Hide" control
 * dismisses it for good.
 */
@Composable
private fun OnboardingChecklistCard() {
    val c = RelayTheme.colors
    val context = LocalContext.current
    // Each remember here has no key, so these flags are seeded from stored or system state only on
    // first composition; after that, only the resume observer and the Hide tap change them.
    val hidden = remember { mutableStateOf(ChecklistPrefs.hidden(context)) }
    val enabled = remember { mutableStateOf(KeyboardActivationState.isEnabled(context)) }
    val selected = remember { mutableStateOf(KeyboardActivationState.isSelected(context)) }
    val tried = remember { mutableStateOf(FunnelPrefs.firstInsertFired(context)) }
    val autofillOn = remember { mutableStateOf(AutofillActivationState.isEnabled(context)) }

    // Re-read activation state every time the screen resumes, so steps
    // completed in Settings show up when the user comes back.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: if the owner changes, the old observer is removed in onDispose
    // and a new one is added. Adding an observer to an already resumed lifecycle delivers
    // ON_RESUME right away, so a refresh also runs on registration.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                enabled.value = KeyboardActivationState.isEnabled(context)
                selected.value = KeyboardActivationState.isSelected(context)
                // Once tried, the step stays done.
                tried.value = tried.value || FunnelPrefs.firstInsertFired(context)
                autofillOn.value = AutofillActivationState.isEnabled(context)
                // The keyboard is enabled, so any pending activation nudge
                // is no longer needed.
                if (enabled.value) ActivationNudge.cancel(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Counts the true flags; for example, enabled and selected true with the other two false gives
    // 2, shown as "2/4".
    val stepsDone = listOf(enabled.value, selected.value, tried.value, autofillOn.value).count { it }
    // allDone turns false again if a flag later reads false on resume. tried can never go back to
    // false, but the keyboard and autofill flags can, and then the full list returns.
    val allDone = stepsDone == 4

    // The return comes after every remember and the effect, so the resume observer stays
    // registered while hidden. Once hidden is true, the card draws nothing for the rest of this
    // composition.
    if (hidden.value) return

    SoftCard(modifier = Modifier.fillMaxWidth()) {
        // Switches between the collapsed row and the full list whenever allDone flips, fading the
        // new content in over 200 ms while the old fades out over 120 ms.
        AnimatedContent(
            targetState = allDone,
            transitionSpec = { fadeIn(tween(200)) togetherWith fadeOut(tween(120)) },
            label = "checklistCollapse",
        ) { collapsed ->
            if (collapsed) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Filled.CheckCircle, null,
                        modifier = Modifier.size(18.dp), tint = c.green,
                    )
                    Text(
                        "  You're set up. Relay is live on your keyboard.",
                        color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    )
                }
            } else {
                Column {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text("Get set up", color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Shows the count of completed steps computed above, for example
                            // "3/4".
                            Text("$stepsDone/4", color = c.sub, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            Text(
                                "  Hide",
                                color = c.sub, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                                modifier = Modifier
                                    .clickable {
                                        // Stores the hidden choice first and then sets local
                                        // state, so the card disappears on this recomposition
                                        // without waiting for a prefs re-read.
                                        ChecklistPrefs.setHidden(context)
                                        hidden.value = true
                                    }
                                    .padding(start = 8.dp),
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // The first step's link opens the system input method settings screen. done
                    // reflects that screen's result only after the user returns and ON_RESUME
                    // re-reads the flag.
                    ChecklistStep(
                        done = enabled.value,
                        title = "Add the Relay keyboard",
                        body = "Settings › System › Languages & input › On-screen keyboard › Relay",
                        action = "Open Settings",
                        onAction = {
                            context.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
                        },
                    )
                    Spacer(Modifier.height(12.dp))
                    // Until the keyboard is enabled, action is null, so no link is drawn and only
                    // the guidance text shows. After that, the link asks InputMethodManager to
                    // show the system picker. The safe cast and safe call mean nothing happens if
                    // the service is missing or is not an InputMethodManager.
                    ChecklistStep(
                        done = selected.value,
                        title = "Select Relay as your keyboard",
                        body = if (enabled.value)
                            "This ticks itself the moment you switch to the Relay keyboard."
                        else
                            "Android shows a quick security notice the first time — that's normal. Then choose Relay so it's the one that actually appears when you type.",
                        action = if (enabled.value) "Choose Relay" else null,
                        onAction = {
                            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                                ?.showInputMethodPicker()
                        },
                    )
                    Spacer(Modifier.height(12.dp))
                    // The third step has no action link and is marked done only by the FunnelPrefs
                    // flag. That flag is read at first composition and on resume, so typing in the
                    // sample field does not tick this step straight away.
                    ChecklistStep(
                        done = tried.value,
                        title = "Try it right here",
                        body = "Tap the field below, switch to Relay, and tap any tile.",
                        action = null, onAction = {},
                    )
                    Spacer(Modifier.height(12.dp))
                    // Autofill also works in apps that use their own keypad or
                    // block third-party keyboards.
                    ChecklistStep(
                        done = autofillOn.value,
                        title = "Turn on Autofill for apps that block keyboards",
                        body = if (autofillOn.value)
                            "Relay can now fill Emirates ID, IBAN, and more in apps that use their own keypad."
                        else
                            "Some banks use their own keypad or block third-party keyboards entirely. Autofill still works there.",
                        action = if (autofillOn.value) null else "Turn on",
                        onAction = {
                            // Best effort: open the autofill service picker for this app.
                            runCatching {
                                // Opens the autofill service request screen with this app's
                                // package as the data URI. runCatching swallows any exception from
                                // startActivity, such as no activity handling the action, so a
                                // failed tap simply does nothing.
                                context.startActivity(
                                    Intent("android.settings.REQUEST_SET_AUTOFILL_SERVICE")
                                        .setData(Uri.parse("package:${context.packageName}"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }
                        },
                    )
                    // Live mini input to try the keyboard right here.
                    if (!tried.value) {
                        // The sample text is remembered inside this branch, so it is dropped once
                        // tried becomes true and the field leaves the composition.
                        val sample = remember { mutableStateOf("") }
                        // The field only gives the keyboard a place to type; its text is held
                        // locally and never read anywhere else.
                        OutlinedTextField(
                            value = sample.value, onValueChange = { sample.value = it },
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                            placeholder = { Text("Tap here, then switch to Relay", fontSize = 13.sp) },
                            singleLine = true,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Everything stays on this phone: no account is required, and the keyboard itself never touches the network.",
                        color = c.sub, fontSize = 11.sp, textAlign = TextAlign.Start,
                    )
                }
            }
        }
    }
}

/**
 * Draws one step as a row: a 20 dp circle on the left, then a title, a body and an optional action
 * link. The circle is filled green with a white check when done, and shows a faint line-colored
 * disc otherwise.
 */
@Composable
private fun ChecklistStep(
    done: Boolean, title: String, body: String,
    action: String?, onAction: () -> Unit,
) {
    val c = RelayTheme.colors
    Row(verticalAlignment = Alignment.Top) {
        // The first background is transparent when not done, and then() layers a 40% alpha
        // line-colored background on top; when done, only the green background is applied.
        Box(
            modifier = Modifier
                .size(20.dp)
                .background(
                    if (done) c.green else androidx.compose.ui.graphics.Color.Transparent,
                    CircleShape,
                )
                .then(
                    if (!done) Modifier.background(c.line.copy(alpha = 0.4f), CircleShape)
                    else Modifier
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (done) Icon(
                Icons.Filled.CheckCircle, null,
                modifier = Modifier.size(14.dp),
                tint = androidx.compose.ui.graphics.Color.White,
            )
        }
        // weight(1f) gives the text column all the width left after the 20 dp circle and the 10 dp
        // start padding, so long bodies wrap instead of pushing past the row.
        Column(Modifier.padding(start = 10.dp).weight(1f)) {
            Text(title, color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(
                body,
                color = c.sub, fontSize = 12.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
            // The link is shown only while the step is not done and an action label exists, so
            // completed steps and steps with a null action never offer a tap target.
            if (!done && action != null) {
                Text(
                    action,
                    color = c.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clickable(onClick = onAction)
                        .padding(top = 6.dp),
                )
            }
        }
    }
}

/** A heading between Home's sections. */
@Composable
private fun SectionTitle(text: String) {
    // Uses the same font family as the headline, at 18 sp semibold in the ink color.
    Text(text, color = RelayTheme.colors.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = geist)
}
