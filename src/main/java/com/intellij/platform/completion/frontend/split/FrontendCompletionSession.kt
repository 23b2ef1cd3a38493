/*
 * Keeps one lookup's frontend session, and installs at most one session under a lookup's key.
 * handleResponse finds the result set added for the response's request and records each item id in
 * the shared state. It then adds a FrontendLookupElement that carries the session's
 * ModCommandTracker. getOrInstallLiveSession is a compare-and-set loop over a user-data key: it
 * either reuses a live session or installs a new one.
 */
package com.intellij.platform.completion.frontend.split

import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.platform.completion.common.protocol.RpcCompletionItemId
import com.intellij.platform.completion.common.protocol.RpcCompletionRequestId
import com.intellij.platform.completion.common.protocol.RpcCompletionResponse
import com.intellij.platform.completion.common.protocol.RpcCompletionSessionId
import com.intellij.platform.completion.common.split.RpcCompletionService
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A lookup's session with the backend, for all its contributions. Opened on the backend once, which answers
 * each request on it; each request streams its lookup's state. An item chosen or the lookup cancelled ends it.
 */
internal interface FrontendCompletionSession {
  val id: RpcCompletionSessionId
}

internal class FrontendCompletionSessionImpl(
  val lookup: LookupImpl,
  override val id: RpcCompletionSessionId,
  val scope: CoroutineScope,
) : FrontendCompletionSession {
  /**
   * Passed to every request's mirror, which uses it to tell this session's items apart from
   * others.
   */
  val state = FrontendCompletionState()
  private val modCommandTracker = ModCommandTracker(scope)
  private val results = ConcurrentHashMap<RpcCompletionRequestId, CompletionResultSet>()

  fun addRequest(requestId: RpcCompletionRequestId, result: CompletionResultSet) {
    results[requestId] = result
  }

  fun handleResponse(response: RpcCompletionResponse) {
    // Responses to requests that were never added here are ignored.
    val result = results[response.requestId] ?: return
    for (item in response.items) {
      // Recorded before the element reaches the lookup, so listeners reacting to the element
      // already see it as this session's.
      state.addItem(item.id)
      result.addElement(FrontendLookupElement(item.id, item.lookupString, modCommandTracker))
    }
  }
}

internal class FrontendCompletionState {
  private val itemIds = ConcurrentHashMap.newKeySet<RpcCompletionItemId>()

  fun addItem(id: RpcCompletionItemId) {
    itemIds += id
  }

  fun isItemFromThisSession(id: RpcCompletionItemId): Boolean = id in itemIds
}

internal class FrontendLookupElement(
  val rpcId: RpcCompletionItemId,
  override val lookupString: String,
  val modCommandTracker: ModCommandTracker?,
) : LookupElement()

internal class ModCommandTracker(private val scope: CoroutineScope) {
  fun requestModCommand(itemId: RpcCompletionItemId) {
    // Returns at once; cancelling the scope drops requests that have not been sent yet.
    scope.launch {
      RpcCompletionService.getInstance().requestModCommand(itemId)
    }
  }
}

/**
 * Installed also keeps the value it replaced, which is null when the key was empty.
 */
internal sealed class SessionSlot(val value: Any) {
  class Reused(value: Any) : SessionSlot(value)
  class Installed(value: Any, val replaced: Any?) : SessionSlot(value)
}

/** The replaced session, and a new one not installed, go to [onRedundant]. */
internal fun <T : Any> UserDataHolderBase.getOrInstallLiveSession(
  key: Key<T>,
  isLive: (T) -> Boolean,
  newSession: () -> T,
  onRedundant: (T) -> Unit,
): SessionSlot {
  // Retries until a live session is found or this call's own replace wins. Example: this thread
  // sees dead session S and builds N1, while another thread installs N2 first. The replace then
  // fails, N1 goes to onRedundant, and the next pass returns Reused(N2) if N2 is live.
  while (true) {
    val current = getUserData(key)
    if (current != null && isLive(current)) {
      return SessionSlot.Reused(current)
    }
    val created = newSession()
    if (replace(key, current, created)) {
      // Only the winning replace retires the old session, so that session reaches onRedundant
      // once.
      current?.let(onRedundant)
      return SessionSlot.Installed(created, current)
    }
    onRedundant(created)
  }
}
