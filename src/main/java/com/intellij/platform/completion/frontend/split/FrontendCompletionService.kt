/*
 * Starts frontend completion requests and ties each one to its progress indicator and to one
 * shared session per lookup popup. startCompletionRequest finds the popup's live session or
 * creates one. It then stores the new request session on the indicator, where
 * currentCompletionRequestSession finds it, and starts it. A newly installed session is registered
 * with the response flow service and with the backend, and is cancelled when the lookup closes.
 * When its scope's job ends, the session is removed from the lookup and from the flow service.
 */
package com.intellij.platform.completion.frontend.split

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProgressIndicator
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.impl.CompletionServiceImpl
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.progress.ProgressManager
import com.intellij.platform.completion.common.protocol.RpcCompletionSessionId
import fleet.util.UID
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Frontend-side completion pipeline.
 *
 * Creates a [FrontendCompletionRequestSession]. Backend is asynchronously
 * informed about the request when the completion session actually starts.
 * See [FrontendCompletionSession] for the whole communication protocol.
 */
internal object FrontendCompletionService {
  fun currentCompletionRequestSession(): FrontendCompletionRequestSession? {
    val indicator = CompletionServiceImpl.getCurrentCompletionProgressIndicator()
    return indicator?.getUserData(frontendRequestSessionKey)
  }

  fun startCompletionRequest(parameters: CompletionParameters, result: CompletionResultSet): FrontendCompletionRequestSession {
    // If the process is not a CompletionProgressIndicator, checkCanceled throws when completion
    // was cancelled. Otherwise the call fails with an error.
    val indicator = parameters.process as? CompletionProgressIndicator ?: run {
      ProgressManager.checkCanceled()
      error("Completion is not running even after checkCanceled")
    }
    val session = getOrStartSession(indicator)
    val requestSession = FrontendCompletionRequestSessionImpl(parameters, result, indicator, session)
    // Storing it on the indicator lets currentCompletionRequestSession, which the prefix listener
    // uses, return this request while this indicator is current.
    indicator.putUserData(frontendRequestSessionKey, requestSession)
    requestSession.start()
    return requestSession
  }

  /**
   * Returns the live frontend session for this completion popup, creating
   * a new one and registering it with the backend if none exists, or
   * if the previous one's scope is no longer active.
   */
  private fun getOrStartSession(indicator: CompletionProgressIndicator): FrontendCompletionSessionImpl {
    val lookup = indicator.lookup
    val slot = lookup.getOrInstallLiveSession(
      key = frontendSessionKey,
      isLive = { (it as FrontendCompletionSessionImpl).scope.isActive },
      newSession = { newSession(lookup) },
      onRedundant = { (it as FrontendCompletionSessionImpl).scope.cancel("redundant session") },
    )
    val session = slot.value as FrontendCompletionSessionImpl
    // A reused session only needs to be registered again with the flow service. Only a newly
    // installed session goes through initSession, which adds listeners and launches backend
    // registration, so repeating it would add them twice.
    when (slot) {
      is SessionSlot.Reused -> {
        fcLogger.debug { "Reusing live frontend session ${session.id} for a new contribution" }
        FrontendCompletionResponseFlowService.getInstance().registerSession(session)
      }
      is SessionSlot.Installed -> {
        val redundantSession = slot.replaced as FrontendCompletionSessionImpl?
        val suffix = redundantSession?.let { " (replacing dead session ${it.id})" } ?: ""
        fcLogger.info("Created frontend session ${session.id}$suffix")
        initSession(lookup, session)
      }
    }
    return session
  }

  private fun newSession(lookup: LookupImpl): FrontendCompletionSessionImpl {
    val id = RpcCompletionSessionId(UID.random())
    val project = lookup.project
    val scope = project.frontendCompletionScope("FrontendCompletionSession ${id}")
    return FrontendCompletionSessionImpl(lookup, id, scope)
  }

  private fun initSession(lookup: LookupImpl, session: FrontendCompletionSessionImpl) {
    val flowService = FrontendCompletionResponseFlowService.getInstance()
    // The handler runs however the scope ends, whether by lookup teardown or by being found
    // redundant. It clears the lookup's slot for this session and unregisters the session from the
    // flow service.
    session.scope.coroutineContext.job.invokeOnCompletion { cause ->
      fcLogger.info("Session ${session.id} scope completed (cause=$cause); unregistering")
      lookup.replace(frontendSessionKey, session, null)
      flowService.unregisterSession(session.id)
    }

    flowService.registerSession(session)
    // Backend registration runs in the session scope, so it is abandoned if the session is
    // cancelled first.
    session.scope.launch {
      flowService.registerSessionOnBackend(session)
    }
    installSessionTeardown(lookup, session)
    // The listener launches its prefix updates in the session scope, so no updates are sent once
    // the session is cancelled.
    lookup.setPrefixChangeListener(FrontendCompletionPrefixChangeListener(session.scope))
  }
  private fun installSessionTeardown(lookup: LookupImpl, session: FrontendCompletionSessionImpl) {
    // Selecting an item or cancelling the lookup cancels the session scope. That completes its job
    // and fires the cleanup handler installed in initSession.
    lookup.addLookupListener(object : LookupListener {
      override fun itemSelected(event: LookupEvent) {
        session.scope.cancel()
      }

      override fun lookupCanceled(event: LookupEvent) {
        session.scope.cancel()
      }
    })
  }
}
