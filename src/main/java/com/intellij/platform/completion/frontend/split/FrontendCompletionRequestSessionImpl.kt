package com.intellij.platform.completion.frontend.split

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProgressIndicator
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.split.RpcCompletionService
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
  @Volatile
  override var request: RpcCompletionRequest? = null
    private set

  fun start() {
    val request = prepareCompletionRequest(parameters, session.id)
    this.request = request
    session.addRequest(request.id, result)
    FrontendCompletionLookupMirror(indicator.lookup.project, request.id, session.state).subscribe()
    session.scope.launch {
      RpcCompletionService.getInstance().startRequest(request)
    }
  }
}
