// Stand-in for the host platform's message dialogs: a Swing error dialog, or the test dialog where a test set one.
package com.intellij.openapi.ui

import javax.swing.JOptionPane

object Messages {
  var testDialog: ((message: String, title: String) -> Unit)? = null

  fun showErrorDialog(message: String, title: String) {
    testDialog?.invoke(message, title) ?: JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE)
  }
}
