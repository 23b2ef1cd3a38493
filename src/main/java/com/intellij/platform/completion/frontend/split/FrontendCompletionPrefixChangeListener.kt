/*
 * Sends each change to the lookup prefix to the backend as an RpcPrefixUpdate: a truncation, or
 * one appended character. Each update is tagged with the current request's id and sent in its own
 * coroutine on the given scope.
 */
package com.intellij.platform.completion.frontend.split

import com.intellij.codeInsight.lookup.impl.PrefixChangeListener
import com.intellij.platform.completion.common.protocol.RpcPrefixUpdate
import com.intellij.platform.completion.common.split.RpcCompletionService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FrontendCompletionPrefixChangeListener(private val scope: CoroutineScope) : PrefixChangeListener {
  override fun afterTruncate() {
    prefixChanged(RpcPrefixUpdate.Truncate)
  }

  override fun afterAppend(c: Char) {
    prefixChanged(RpcPrefixUpdate.Append(c))
  }

  private fun prefixChanged(update: RpcPrefixUpdate) {
    scope.launch {
      // The update is dropped if no completion indicator carries a request session, or if that
      // session has no request yet.
      val session = FrontendCompletionService.currentCompletionRequestSession() ?: return@launch
      val request = session.request ?: return@launch
      RpcCompletionService.getInstance().prefixChanged(request.id, update)
    }
  }
}
