/*
 * Runs connection states through a fresh GuestConnectionHandler in runBlocking and checks the code
 * each client closed with. Every error dialog is recorded in order through the Messages.testDialog
 * hook. Because the expected texts are the bundle strings, editing a properties file breaks these
 * assertions.
 */
package com.intellij.cwm.guest.connection

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GuestConnectionHandlerTest {
  /**
   * Holds (message, title) pairs in the order shown. JUnit Jupiter creates a new instance for each
   * test, so the list starts empty every time.
   */
  private val dialogs = mutableListOf<Pair<String, String>>()

  @BeforeEach
  fun setTestDialog() {
    // Replaces the modal Swing dialog, which would wait for a click, with a call that only records
    // the pair.
    Messages.testDialog = { message, title -> dialogs += message to title }
  }

  @AfterEach
  fun resetTestDialog() {
    // Clears the global hook so that later code in the same JVM shows real dialogs again.
    Messages.testDialog = null
  }

  // Hands the state to a new handler, as the start does, and returns the code that the client closed with.
  private fun handle(state: ConnectionStateKind): Int? = runBlocking {
    // The runBlocking scope becomes the handler's scope, so its child coroutines finish before
    // closedWithCode is read. The result is null if the handler never closed.
    GuestConnectionHandler(this).also { it.handleConnectionState(state) }.closedWithCode
  }

  private fun terminated(code: ConnectionCode, message: String? = null) =
    handle(ConnectionStateKind.Terminated(code.exitCode, message))

  @Test
  fun `labels the handler with the current client session`() {
    val handler = runBlocking { GuestConnectionHandler(this) }
    // The ClientSessionsUtil stub gives the id "guest-<pid>", so the label reads, for example,
    // "Client guest-1234".
    assertEquals("Client " + ClientSessionsUtil.getCurrentSession(application).clientId.value, handler.clientLabel)
  }

  @Test
  fun `terminated shows the dialog for the code and closes with it`() {
    assertEquals(ConnectionCode.KICKED_BY_ADMIN.exitCode, terminated(ConnectionCode.KICKED_BY_ADMIN))
    assertEquals(ConnectionCode.SESSION_ENDED_BY_HOST.exitCode, terminated(ConnectionCode.SESSION_ENDED_BY_HOST, "Bye"))
    assertEquals(ConnectionCode.CONNECTION_FAILURE_NOT_RECOVERABLE.exitCode, terminated(ConnectionCode.CONNECTION_FAILURE_NOT_RECOVERABLE))
    assertEquals(ConnectionCode.HOST_EXIT.exitCode, terminated(ConnectionCode.HOST_EXIT))
    // Four calls produce only three dialogs because HOST_EXIT closes with its code and shows none.
    // "Bye" replaces the default text under the Session Ended title.
    assertEquals(listOf("The host removed you from the session." to "Removed from Session",
                        "Bye" to "Session Ended",
                        "The connection to the host failed and cannot be restored." to "Connection Error"), dialogs)
  }

  @Test
  fun `declined becomes terminated with the reason's code and text`() {
    // Declined carries no code, so the code comes from the reason: UserDeclined gives
    // CONNECTION_DECLINED and GuestLimitReached gives GUEST_LIMIT_REACHED.
    assertEquals(ConnectionCode.CONNECTION_DECLINED.exitCode,
                 handle(ConnectionStateKind.Declined(ConnectionDeclineReason.UserDeclined)))
    assertEquals(ConnectionCode.GUEST_LIMIT_REACHED.exitCode,
                 handle(ConnectionStateKind.Declined(ConnectionDeclineReason.GuestLimitReached)))
    assertEquals(listOf("The host declined your request to join." to "Connection Declined",
                        "The host has reached its limit of guests. Try to join later." to "Guest Limit Reached"), dialogs)
  }

  @Test
  fun `a missing message fails or falls back to the default error text`() {
    // Without a message, SESSION_NOT_FOUND throws before any dialog is shown, which the final list
    // check confirms.
    val error = assertThrows<IllegalArgumentException> { terminated(ConnectionCode.SESSION_NOT_FOUND) }
    assertEquals("SESSION_NOT_FOUND comes without a message", error.message)
    // Without a message, OTHER_CONTROLLER_LAUNCHED still closes with its own code and shows the
    // generic error text.
    assertEquals(ConnectionCode.OTHER_CONTROLLER_LAUNCHED.exitCode, terminated(ConnectionCode.OTHER_CONTROLLER_LAUNCHED))
    assertEquals(listOf("The connection to the host ended with an error." to "Connection Error"), dialogs)
  }
}
