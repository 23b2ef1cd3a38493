// Stand-in for the completion backend process: implements RpcCompletionService in this process, answers each
// request with items made from the words it was given, and keeps all that the frontend sent it, in order.
package com.intellij.platform.completion.backend

import com.intellij.platform.completion.common.protocol.RpcCompletionItem
import com.intellij.platform.completion.common.protocol.RpcCompletionItemId
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionRequestId
import com.intellij.platform.completion.common.protocol.RpcCompletionResponse
import com.intellij.platform.completion.common.protocol.RpcCompletionSessionId
import com.intellij.platform.completion.common.protocol.RpcLookupElementEvent
import com.intellij.platform.completion.common.protocol.RpcPrefixUpdate
import com.intellij.platform.completion.common.split.RpcCompletionService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow

class StandInCompletionBackend(private val words: List<String>) : RpcCompletionService {
  val received = ConcurrentLinkedQueue<Any>()
  private val responses = ConcurrentHashMap<RpcCompletionSessionId, Channel<RpcCompletionResponse>>()

  private fun responses(id: RpcCompletionSessionId) = responses.getOrPut(id) { Channel(Channel.UNLIMITED) }

  override suspend fun openSession(sessionId: RpcCompletionSessionId): Flow<RpcCompletionResponse> {
    received += sessionId
    return responses(sessionId).consumeAsFlow()
  }

  override suspend fun startRequest(request: RpcCompletionRequest) {
    received += request
    responses(request.sessionId).send(RpcCompletionResponse(request.id, words.map { RpcCompletionItem(RpcCompletionItemId(), it) }))
  }

  override suspend fun prefixChanged(requestId: RpcCompletionRequestId, update: RpcPrefixUpdate) {
    received += update
  }

  override suspend fun streamLookupEvents(events: Flow<RpcLookupElementEvent>) {
    events.collect { received += it }
    received += "events ended"
  }

  override suspend fun requestModCommand(itemId: RpcCompletionItemId) {
    received += itemId
  }
}

fun awaitUntil(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 10_000
  while (!condition()) {
    check(System.currentTimeMillis() < deadline) { "Timed out" }
    Thread.sleep(5)
  }
}
