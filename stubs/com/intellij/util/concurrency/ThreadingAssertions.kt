// Stand-in for the host platform's threading assertions, over Swing's event dispatch thread.
package com.intellij.util.concurrency

import javax.swing.SwingUtilities

object ThreadingAssertions {
  fun assertEventDispatchThread() {
    check(SwingUtilities.isEventDispatchThread()) { "Access is allowed from the event dispatch thread only" }
  }
}
