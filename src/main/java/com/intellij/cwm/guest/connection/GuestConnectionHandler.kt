/*
 * Turns connection state changes into guest-side dialogs. A Declined state is first mapped to a
 * Terminated state that carries a connection exit code and reason text. A Terminated state shows
 * one dialog on the event dispatch thread, chosen by that code, whose close callback ends the
 * client with the raw exit code. Message keys and error texts come from decryptString, which reads
 * the nine slots that the companion init fills. Each decoded text is cached after its first use.
 */
package com.intellij.cwm.guest.connection

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.decline.DeclineReasonText
import com.jetbrains.thinclient.connection.handler.ConnectionHandlerBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GuestConnectionHandler(scope: CoroutineScope) : ConnectionHandlerBase(scope) {
  /**
   * Computed once at construction, so building this handler needs a current client session on the
   * application; the label is used only as a prefix for the unexpected-code error.
   */
  val clientLabel: String = decryptString(-1769051790 - -2271, 1769051790 + 19830, 104820445933351L.toInt()) +
                            ClientSessionsUtil.getCurrentSession(application).clientId.value

  /**
   * Only Declined and Terminated are acted on; every other state kind is ignored. A Declined state
   * re-enters the base handleConnectionState as an equivalent Terminated state.
   */
  override suspend fun onConnectionState(state: ConnectionStateKind) {
    when (state) {
      is ConnectionStateKind.Declined -> handleConnectionState(toTerminatedState(state))
      is ConnectionStateKind.Terminated -> showExitDialog(state.exitCode, state.message)
      else -> {}
    }
  }

  suspend fun showExitDialog(exitCode: Int, message: String?) {
    // ModalityState.any() lets the dialog run even while a modal dialog is open, and the EDT
    // dispatcher satisfies the assertion in showConnectionDialog.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      showConnectionDialog(toConnectionCode(exitCode), message) {
        // The callback receives the original numeric exitCode, not the mapped ConnectionCode.
        closeWithCode(exitCode)
      }
    }
  }

  private fun showConnectionDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    // One key is shared by every decryptString call in this method; each call's first argument
    // combined with it selects which cached string is returned.
    val key = 41689215558282L.toInt()
    // Throws at once when called off the event dispatch thread, before any dialog logic runs.
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      // Neither a dialog nor onClose runs here, so the client is left open for these two codes.
      ConnectionCode.CONNECTION_SUCCESS, ConnectionCode.USER_DECLINED -> {}
      // These codes close the client immediately without showing anything.
      ConnectionCode.HOST_EXIT, ConnectionCode.GUEST_LIMIT_REACHED_FREE_SESSION -> onClose?.invoke()
      ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      ConnectionCode.CONNECTION_FAILURE_NOT_RECOVERABLE -> {
        // Blocks on a modal error dialog, and onClose runs only after the user dismisses it.
        Messages.showErrorDialog(PlatformFrontendSplitBundle.message(decryptString(2031978210 + 31004, -2031978210 - 26879, key)),
                                 PlatformFrontendSplitBundle.message(decryptString(2031978210 + 30999, -2031978210 - 23209, key)))
        onClose?.invoke()
      }
      ConnectionCode.CONNECTION_FAILURE_RECOVERABLE -> {
        GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      }
      ConnectionCode.SESSION_NOT_FOUND -> {
        // A null message throws IllegalArgumentException, and onClose never runs in that case.
        GuestNotifications.showSessionNotFoundDialog(requireNotNull(message) {
          decryptString(2031978210 + 30998, 2031978210 - 390, key)
        }, onClose)
      }
      ConnectionCode.CONNECTION_DECLINED -> {
        GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      }
      ConnectionCode.FREE_LIMIT_SESSION_ENDED -> {
        GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      }
      ConnectionCode.KICKED_BY_ADMIN -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
      ConnectionCode.SESSION_ENDED_BY_HOST -> {
        GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      }
      ConnectionCode.HOST_EXITING -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      ConnectionCode.OTHER_CONTROLLER_LAUNCHED,
      ConnectionCode.ABNORMAL_HOST_EXIT -> GuestNotifications.showCwmErrorDialog(
        message ?: CodeWithMeCommonBundle.message(decryptString(2031978210 + 31001, -2031978210 - 22113, key)),
        onClose = onClose)
      else -> error(clientLabel + decryptString(2031978210 + 31000, 2031978210 + 11291, key) + connectionCode)
    }
  }

  /**
   * Only four decline reasons are mapped, each with its text from DeclineReasonText; any other
   * reason throws.
   */
  private fun toTerminatedState(declined: ConnectionStateKind.Declined): ConnectionStateKind.Terminated {
    val declineReason = declined.reason
    val (code, reason) = when (declineReason) {
      ConnectionDeclineReason.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to DeclineReasonText(declineReason).toText()
      ConnectionDeclineReason.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to DeclineReasonText(declineReason).toText()
      ConnectionDeclineReason.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonText(declineReason).toText()
      ConnectionDeclineReason.HostExit -> ConnectionCode.HOST_EXIT to DeclineReasonText(declineReason).toText()
      else -> error(decryptString(1299249002, -1299242022, 62804007545365L.toInt()) + declined.reason)
    }
    // The result stores the numeric exitCode of the chosen ConnectionCode together with the reason
    // text.
    return ConnectionStateKind.Terminated(code.exitCode, reason)
  }

  companion object {
    /**
     * Lookup table indexed by the low byte of a stored string's first character; an index at or
     * past its size falls back to 242.
     */
    private val TABLE = intArrayOf(240, 195, 172, 113, 15, 203, 135, 26, 215, 67,
                                   72, 232, 92, 170, 1, 16, 185, 23, 120, 55,
                                   63, 235, 95, 2, 122, 70, 38, 10, 188, 13,
                                   148, 114, 206, 130, 158, 71, 149, 91, 216, 125,
                                   168, 219, 175, 134, 250, 213, 34, 80, 251, 150,
                                   253, 217, 169, 173, 228, 110, 25, 183, 6, 223,
                                   59, 37, 42, 103, 49, 186, 81, 104, 132, 61,
                                   196, 33, 5, 133, 65, 90, 74, 201, 12, 106,
                                   211, 98, 167, 46, 85, 53, 105, 82, 58, 147,
                                   236, 204, 179, 75, 218, 76, 79, 166, 249, 192,
                                   27, 121, 233, 239, 227, 127, 18, 44, 205, 97,
                                   199, 45, 118, 171, 230, 35, 197, 139, 221, 163,
                                   160, 155, 202, 112, 255, 136, 128, 159, 244, 32,
                                   124, 89, 64, 142, 177, 131, 78, 237, 164, 4,
                                   108, 83, 3, 20, 182, 207, 214, 93, 96, 11,
                                   24, 137, 151, 143, 189, 180, 0, 144, 190, 57,
                                   14, 29, 111, 238, 52, 47, 208, 241, 140, 9,
                                   187, 220, 153, 54, 234, 191, 31, 225, 116, 107,
                                   229, 51, 39, 99, 193, 194, 243, 200, 30, 60,
                                   8, 115, 22, 123, 222, 152, 181, 62, 86, 117,
                                   94, 40, 154, 100, 119, 141, 101, 88, 254, 50,
                                   145, 174, 69, 73, 198, 56, 252, 17, 7, 68,
                                   102, 66, 48, 129, 246, 156, 19, 209, 109, 43,
                                   224, 226, 161, 248, 138, 28, 87, 146, 210, 247,
                                   162, 41, 126, 176, 84, 77, 36, 157, 212, 245,
                                   178, 165, 231, 21, 184)
    /**
     * Both arrays are filled by index: encodedStrings is filled eagerly by init, decodedStrings
     * lazily by decryptString.
     */
    private val encodedStrings = arrayOfNulls<String?>(9)
    private val decodedStrings = arrayOfNulls<String?>(9)

    // Decodes the string selected by the arguments once and caches the result.
    private fun decryptString(selector: Int, seed: Int, methodKey: Int): String {
      // The low byte and the second byte of xorKey seed two separate running keys, one for even
      // positions and one for odd positions.
      val xorKey = seed xor methodKey
      // The masked result must fall in 0..8, or the array access throws.
      val idx = (selector xor methodKey xor 0xffff9d77.toInt()) and 0xffff
      if (decodedStrings[idx] == null) {
        val src = encodedStrings[idx]!!.toCharArray()
        // The starting key is the low byte of xorKey minus the table entry, wrapped back into
        // 0..255 by the next line.
        var keyByte = (xorKey and 0xff) - (if ((src[0].code and 0xff) < TABLE.size) TABLE[src[0].code and 0xff]
        else 242)
        if (keyByte < 0) keyByte += 256
        var tailKey = ((xorKey and 0xffff) ushr 8) - (if ((src[0].code and 0xff) < TABLE.size) TABLE[src[0].code and 0xff]
        else 242)
        if (tailKey < 0) tailKey += 256
        // Each character is XORed with its lane's key. That key is then rotated right by 3 within
        // 8 bits, XORed with the decoded character and masked to a byte, so characters must be
        // decoded strictly in order.
        for (i in src.indices) {
          if (i % 2 == 0) {
            src[i] = (src[i].code xor keyByte).toChar()
            keyByte = (keyByte ushr 3) or (keyByte shl 5) xor src[i].code and 0xff
          } else {
            src[i] = (src[i].code xor tailKey).toChar()
            tailKey = (tailKey ushr 3) or (tailKey shl 5) xor src[i].code and 0xff
          }
        }
        // The interned result is cached, so later calls with the same index skip decoding.
        decodedStrings[idx] = src.concatToString().intern()
      }
      return decodedStrings[idx]!!
    }

    /**
     * Each chunk's length is read from the character just before it, and `position++` skips over
     * that length character. The first chunk of the first blob has a fixed length of 2 and starts
     * at index 0 because position begins at -1.
     */
    init {
      // Splits the two length-prefixed blobs into chunks and unmasks each chunk.
      var count = 0
      var blob = "--\u0007fB\u00e5\u00c8\u0090\u008cl\u0001-'\u00f5\u00bd\u00b4_V\u0003\u008ax\u0093N\u00da\u000a\u00f9\u007f`\u0089\u00f4\u008b\u008a\u00fe(v\u00fe-U\u00fc\$\u001b\u001d\u00fe`\u0085+\u00d3W\u00b93\u00de\u00df(\u00cfc\u00f3\u0084\u00bex\u0097\u00170\u00a3\u00ae\u00b7w\u00c8\u00b1\u007f\u00ceU\u00cd%\u00c0\u000d\u00e3B\u00f6\u0011P\u00a6\u0093I\u00b1s\u0011\u000d\u0010b\u00d7\u00a9\u00d6\u00ac)\u0003!a\u009eZ\u008d\u00986\u008dVf5|\u00a0*\u00ab\u0095\u00d6\u001b\u00b9\u00fc\u00ae{W\u0001\u00a1\u00e5\u00e5W\u00fbw\u0080s<\u00b3\u00b8\u0092\u00c6*\u00a4E\u000ae^|\u009c\u00c7\u0017M\u0012|\u0094\u001d\u001b\u009b\u0000=\u00b8TS\u00e6 \u000aj\u00d9\u008cM\u00a4\u009f\u00131\u00a4\u00b3\u000f\u009d\u009czW\u0002\u00a9Z\u0083"
      var chunkLength = 2
      var position = -1
      var frameKey = 68
      var secondBlob = false

      while (true) {
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        var k = 0
        do {
          // The mask repeats every seven characters. For example, at k = 0 in the first blob the
          // mask is 68 xor 23 = 83.
          val magic = when (k % 7) {
            0 -> 23
            1 -> 52
            2 -> 69
            3 -> 78
            4 -> 98
            5 -> 45
            else -> 125
          }
          chars[k] = (chars[k].code xor (frameKey xor magic)).toChar()
          k++
        } while (k < chars.size)

        // Chunks go into consecutive slots, so the first blob's chunks come first in
        // encodedStrings, followed by the second blob's.
        encodedStrings[count++] = chars.concatToString().intern()
        position += chunkLength
        // When characters remain, the next one gives the following chunk's length; otherwise
        // control falls through to switch blobs or stop.
        if (position < blob.length) {
          chunkLength = blob[position].code
          continue
        }
        if (secondBlob) break
        // The second blob holds one 30-character chunk with frame key 36; after that chunk,
        // secondBlob is true and the loop ends.
        blob = "B\u00e0\u00d5\u00afi\u00a3\u00a1\u00dbe\u00e2-\u00ac\u00a0Y\u00bc2\u00e3\u008c\u00c1\u009es'\u0014hO\u0001\"\u0090\u00cf\u00c0"
        chunkLength = 30
        position = -1
        frameKey = 36
        secondBlob = true
      }
    }
  }
}
