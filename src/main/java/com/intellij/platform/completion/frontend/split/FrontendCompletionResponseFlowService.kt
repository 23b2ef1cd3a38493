/*
 * Routes the backend's responses to frontend sessions by session id. registerSessionOnBackend
 * opens the session on the backend and suspends while it collects the flow. Each response goes to
 * whichever session is registered under that id at that moment.
 */
package com.intellij.platform.completion.frontend.split

import com.intellij.platform.completion.common.protocol.RpcCompletionSessionId
import com.intellij.platform.completion.common.split.RpcCompletionService
import com.intellij.util.application
import java.util.concurrent.ConcurrentHashMap

/** Hands a session's responses to it while it is registered. */
internal class FrontendCompletionResponseFlowService {
  private val sessions = ConcurrentHashMap<RpcCompletionSessionId, FrontendCompletionSessionImpl>()

  fun registerSession(session: FrontendCompletionSessionImpl) {
    sessions[session.id] = session
  }

  fun unregisterSession(id: RpcCompletionSessionId) {
    sessions.remove(id)
  }

  /**
   * Responses that arrive while the id is unregistered, before registerSession or after
   * unregisterSession, are dropped.
   */
  suspend fun registerSessionOnBackend(session: FrontendCompletionSession) {
    RpcCompletionService.getInstance().openSession(session.id).collect { response ->
      sessions[session.id]?.handleResponse(response)
    }
  }

  companion object {
    fun getInstance(): FrontendCompletionResponseFlowService =
      application.getService(FrontendCompletionResponseFlowService::class.java)
  }
}
