/*
 * Defines the data exchanged between the completion frontend and backend. A request belongs to a
 * session and carries the editor's caret and document versions, the completion type and the
 * invocation count. A response names the request it answers and lists items, each with its own id.
 * Later messages refer back to these ids: prefix edits name the request, and lookup events name
 * the request or an item.
 */
package com.intellij.platform.completion.common.protocol

import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupFocusDegree
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.project.ProjectId
import fleet.util.UID

data class RpcCompletionSessionId(val uid: UID)

/**
 * Building either of these ids without an argument draws a new random UID, so ids built separately
 * do not compare equal.
 */
data class RpcCompletionRequestId(val uid: UID = UID.random())

data class RpcCompletionItemId(val uid: UID = UID.random())

data class RpcCompletionRequest(
  val id: RpcCompletionRequestId,
  val sessionId: RpcCompletionSessionId,
  val editorId: UID,
  val projectId: ProjectId,
  val caretModelVersion: Int,
  val documentVersion: Int,
  val completionType: CompletionType,
  val invocationCount: Int,
)

data class RpcCompletionItem(val id: RpcCompletionItemId, val lookupString: String)

data class RpcCompletionResponse(val requestId: RpcCompletionRequestId, val items: List<RpcCompletionItem>)

sealed interface RpcPrefixUpdate {
  data object Truncate : RpcPrefixUpdate
  data class Append(val c: Char) : RpcPrefixUpdate
}

data class RpcSelectedItem(val id: RpcCompletionItemId?)

sealed interface RpcLookupElementEvent {
  data class LookupStateChanged(
    val requestId: RpcCompletionRequestId,
    val selectedItem: RpcSelectedItem,
    val focusDegree: LookupFocusDegree?,
    val items: List<RpcCompletionItemId>?,
  ) : RpcLookupElementEvent

  data class Cancel(val projectId: ProjectId, val requestId: RpcCompletionRequestId) : RpcLookupElementEvent

  data class ItemSelected(val projectId: ProjectId, val selectedItemId: RpcCompletionItemId?) : RpcLookupElementEvent
}

fun logLookupElementEvent(logger: Logger, event: RpcLookupElementEvent) {
  logger.debug { "Lookup event: $event" }
}
