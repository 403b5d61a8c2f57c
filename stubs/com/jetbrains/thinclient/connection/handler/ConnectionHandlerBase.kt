// Stand-in for the host platform's connection handler base: hands states on and keeps the code the client closes with.
package com.jetbrains.thinclient.connection.handler

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.CoroutineScope

abstract class ConnectionHandlerBase(val scope: CoroutineScope) {
  var closedWithCode: Int? = null
    private set

  abstract suspend fun onConnectionState(state: ConnectionStateKind)

  suspend fun handleConnectionState(state: ConnectionStateKind) = onConnectionState(state)

  fun toConnectionCode(exitCode: Int): ConnectionCode = ConnectionCode.entries.first { it.exitCode == exitCode }

  fun closeWithCode(exitCode: Int) {
    closedWithCode = exitCode
  }
}
