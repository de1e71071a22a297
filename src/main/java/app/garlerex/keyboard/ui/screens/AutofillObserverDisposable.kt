/*
 * Detaches the captured lifecycle observer when the Compose disposable effect is disposed, so it
 * stops receiving lifecycle events afterward.
 */
package app.garlerex.keyboard.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AutofillObserverDisposable(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult { override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer) }
