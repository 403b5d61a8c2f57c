/*
 * Each public function picks a key prefix and hands it to showDialog, which reads "<key>.title"
 * and, when no message is passed, "<key>.text" from CodeWithMeCommonBundle, then shows them
 * through Messages. The onClose callback runs only after the error dialog call returns, so closing
 * work waits until the user dismisses the modal dialog.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.ui.Messages

object GuestNotifications {
  fun showGuestLimitReachedDialog(onClose: (() -> Unit)?) = showDialog("guest.limit.reached", null, onClose)

  fun showNoRetriesLeftDialog(onClose: (() -> Unit)?) = showDialog("no.retries.left", null, onClose)

  /**
   * The message is non-null here and in showCwmErrorDialog, so the bundle's own text for these
   * keys is never shown.
   */
  fun showSessionNotFoundDialog(message: String, onClose: (() -> Unit)?) = showDialog("session.not.found", message, onClose)

  fun showCwmConnectionDeclinedDialog(message: String?, onClose: (() -> Unit)?) = showDialog("connection.declined", message, onClose)

  fun showFreeSessionEndedDialog(onClose: (() -> Unit)?) = showDialog("free.session.ended", null, onClose)

  fun showKickedByHostDialog(onClose: (() -> Unit)?) = showDialog("kicked.by.host", null, onClose)

  fun showSessionEndedByHostDialog(message: String?, onClose: (() -> Unit)?) = showDialog("session.ended.by.host", message, onClose)

  fun showCwmHostExitingDialog(message: String?, onClose: (() -> Unit)?) = showDialog("host.exiting", message, onClose)

  fun showCwmErrorDialog(message: String, onClose: (() -> Unit)?) = showDialog("error", message, onClose)

  // Shows the modal dialog: the message passed in, else the dialog's own text, under its title; then closes.
  private fun showDialog(key: String, message: String?, onClose: (() -> Unit)?) {
    // A key missing from the bundle makes getString throw before the dialog appears, and onClose
    // is then skipped. Only null falls back to the default text; an empty message is shown as it
    // is. The title is read even when a message is passed.
    Messages.showErrorDialog(message ?: CodeWithMeCommonBundle.message("$key.text"), CodeWithMeCommonBundle.message("$key.title"))
    onClose?.invoke()
  }
}
