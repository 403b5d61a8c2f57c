// Stand-in for the host platform's client sessions: the one session of this guest process, named by its process id.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application

class ClientId(val value: String)

class ClientSession(val clientId: ClientId)

object ClientSessionsUtil {
  private val currentSession = ClientSession(ClientId("guest-" + ProcessHandle.current().pid()))

  /**
   * Ignores its argument, and every call returns the same session in this stub.
   */
  fun getCurrentSession(application: Application): ClientSession = currentSession
}
