// Stand-in for the client that the host platform starts: creates GuestConnectionHandler, hands it the connection state
// named by the arguments (`terminated CODE [MESSAGE]` or `declined REASON`) and exits with the code it closed with, or 0.
package com.jetbrains.thinclient

import com.intellij.cwm.guest.connection.GuestConnectionHandler
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  val state = when (args.firstOrNull()) {
    "terminated" -> ConnectionStateKind.Terminated(ConnectionCode.valueOf(args[1]).exitCode, args.getOrNull(2))
    "declined" -> ConnectionStateKind.Declined(ConnectionDeclineReason.valueOf(args[1]))
    else -> error("Usage: terminated CODE [MESSAGE] | declined REASON")
  }
  val exitCode = runBlocking {
    val handler = GuestConnectionHandler(this)
    handler.handleConnectionState(state)
    handler.closedWithCode ?: 0
  }
  exitProcess(exitCode)
}
