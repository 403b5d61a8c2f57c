// Stand-in for the host platform's application, EDT dispatcher and modality: one Swing client with one modality.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object Application

val Dispatchers.EDT: CoroutineDispatcher
  get() = Dispatchers.Swing

object ModalityState {
  fun any(): ModalityState = this
}

/**
 * Adds nothing to the context in this stub, unlike the platform, where the element carries the
 * modality state.
 */
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
