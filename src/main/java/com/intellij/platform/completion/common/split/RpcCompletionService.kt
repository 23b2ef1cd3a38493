/*
 * Declares every call the frontend makes to the completion backend, and all of them suspend.
 * openSession hands back one flow carrying the responses to every request later started under that
 * session id. startRequest, prefixChanged and requestModCommand return nothing, and
 * streamLookupEvents takes a whole flow of lookup events. The backend is looked up as an
 * application service.
 */
package com.intellij.platform.completion.common.split

import com.intellij.platform.completion.common.protocol.RpcCompletionItemId
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionRequestId
import com.intellij.platform.completion.common.protocol.RpcCompletionResponse
import com.intellij.platform.completion.common.protocol.RpcCompletionSessionId
import com.intellij.platform.completion.common.protocol.RpcLookupElementEvent
import com.intellij.platform.completion.common.protocol.RpcPrefixUpdate
import com.intellij.util.application
import kotlinx.coroutines.flow.Flow

interface RpcCompletionService {
  /** The answers to the session's requests. */
  suspend fun openSession(sessionId: RpcCompletionSessionId): Flow<RpcCompletionResponse>

  suspend fun startRequest(request: RpcCompletionRequest)

  suspend fun prefixChanged(requestId: RpcCompletionRequestId, update: RpcPrefixUpdate)

  suspend fun streamLookupEvents(events: Flow<RpcLookupElementEvent>)

  suspend fun requestModCommand(itemId: RpcCompletionItemId)

  companion object {
    fun getInstance(): RpcCompletionService = application.getService(RpcCompletionService::class.java)
  }
}
