package com.intellij.platform.completion.frontend.split

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.openapi.editor.impl.editorId
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionRequestId
import com.intellij.platform.completion.common.protocol.RpcCompletionSessionId
import com.intellij.platform.project.projectId
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rdclient.document.getEditorSynchronizer

/**
 * Every call creates a new request id. The sessionId links this request to the frontend session
 * that is reused across contributions.
 */
internal fun prepareCompletionRequest(parameters: CompletionParameters, sessionId: RpcCompletionSessionId): RpcCompletionRequest {
  val project = parameters.position.project
  val editor = parameters.editor
  // Versions fall back to -1 when the editor has no synchronized editor version
  val editorVersion = getEditorSynchronizer(editor)?.version as? RdEditorVersion
  val caretModelVersion = editorVersion?.caretModelVersion ?: -1
  val documentVersion = editorVersion?.documentVersion?.value ?: -1
  // caretModelVersion and documentVersion are passed by position, so they must stay in the
  // constructor's order right after projectId.
  return RpcCompletionRequest(
    id = RpcCompletionRequestId(),
    sessionId = sessionId,
    editorId = editor.editorId(),
    projectId = project.projectId(),
    caretModelVersion,
    documentVersion,
    completionType = parameters.getCompletionType(),
    invocationCount = parameters.getInvocationCount(),
  )
}
