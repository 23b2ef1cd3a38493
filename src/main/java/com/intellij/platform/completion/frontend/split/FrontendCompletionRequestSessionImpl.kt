/*
 * Turns one completion invocation into a backend request on a lookup's session. start builds the
 * request, publishes it and registers the result set under the request id. It then attaches a
 * lookup mirror bound to that id and to the session's item state, and only after that sends the
 * request on the session's scope. The send is asynchronous, so start returns before any item
 * arrives.
 */
package com.intellij.platform.completion.frontend.split

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProgressIndicator
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.openapi.editor.impl.editorId
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionRequestId
import com.intellij.platform.completion.common.protocol.RpcCompletionSessionId
import com.intellij.platform.completion.common.split.RpcCompletionService
import com.intellij.platform.project.projectId
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rdclient.document.getEditorSynchronizer
import kotlinx.coroutines.launch

internal interface FrontendCompletionRequestSession {
  val request: RpcCompletionRequest?
}

internal class FrontendCompletionRequestSessionImpl(
  private val parameters: CompletionParameters,
  private val result: CompletionResultSet,
  private val indicator: CompletionProgressIndicator,
  private val session: FrontendCompletionSessionImpl,
) : FrontendCompletionRequestSession {
  /**
   * Null until start runs; volatile so that a reader on another thread sees the request once it is
   * set.
   */
  @Volatile
  override var request: RpcCompletionRequest? = null
    private set

  fun start() {
    val request = prepareCompletionRequest(parameters, session.id)
    this.request = request
    // Registered before the send, so even an immediate response finds its result set.
    session.addRequest(request.id, result)
    FrontendCompletionLookupMirror(indicator.lookup.project, request.id, session.state).subscribe()
    // Runs on the session's scope, so cancelling that scope drops a send that is still pending.
    session.scope.launch {
      RpcCompletionService.getInstance().startRequest(request)
    }
  }
}

/**
 * Each call makes a new random request id; an editor at RdEditorVersion(4, RdDocumentVersion(9))
 * gives caret version 4 and document version 9.
 */
internal fun prepareCompletionRequest(parameters: CompletionParameters, sessionId: RpcCompletionSessionId): RpcCompletionRequest {
  val project = parameters.position.project
  val editor = parameters.editor
  // Versions fall back to -1 when the editor has no synchronized editor version
  val editorVersion = getEditorSynchronizer(editor)?.version as? RdEditorVersion
  val caretModelVersion = editorVersion?.caretModelVersion ?: -1
  val documentVersion = editorVersion?.documentVersion?.value ?: -1
  return RpcCompletionRequest(
    id = RpcCompletionRequestId(),
    sessionId = sessionId,
    editorId = editor.editorId(),
    projectId = project.projectId(),
    caretModelVersion = caretModelVersion,
    documentVersion = documentVersion,
    completionType = parameters.completionType,
    invocationCount = parameters.invocationCount,
  )
}
