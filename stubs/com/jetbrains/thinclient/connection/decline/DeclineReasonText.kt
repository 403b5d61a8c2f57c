// Stand-in for the host platform's decline reason texts, from PlatformFrontendSplitBundle.
package com.jetbrains.thinclient.connection.decline

import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.jetbrains.thinclient.PlatformFrontendSplitBundle

class DeclineReasonText(private val reason: ConnectionDeclineReason) {
  fun toText(): String = PlatformFrontendSplitBundle.message("decline.reason." + reason.name)
}
