/*
 * Mirrors the state of the active completion lookup on the frontend to RpcCompletionService as a
 * stream of lookup events. Creating an instance starts a coroutine that feeds an unlimited channel
 * into streamLookupEvents, and the whole scope is cancelled once that stream ends. subscribe()
 * attaches to the current completion lookup, or waits for the lookup manager to report one, and
 * attaches at most once. After that, UI refreshes and current-item changes compare item order,
 * selection and focus with cached values and emit LookupStateChanged only when something differs.
 * Cancel and selection callbacks send their own events, and cancel also closes the channel so the
 * event flow completes.
 */
package com.intellij.platform.completion.frontend.split

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupFocusDegree
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.SeparatorLookupElement
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.errorWithWarnDetails
import com.intellij.openapi.project.Project
import com.intellij.platform.completion.common.protocol.RpcCompletionItemId
import com.intellij.platform.completion.common.protocol.RpcCompletionRequestId
import com.intellij.platform.completion.common.protocol.RpcLookupElementEvent
import com.intellij.platform.completion.common.protocol.logLookupElementEvent
import com.intellij.platform.completion.common.protocol.RpcSelectedItem
import com.intellij.platform.completion.common.split.RpcCompletionService
import com.intellij.platform.project.projectId
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt
import fleet.rpc.core.toRpc
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow

internal class FrontendCompletionLookupMirror(
  private val project: Project,
  private val requestId: RpcCompletionRequestId,
  private val completionState: FrontendCompletionState,
) : LookupListener {
  /**
   * Cancelling this scope stops the stream and turns syncLookupState into a no-op.
   */
  private val scope: CoroutineScope = project.frontendCompletionScope(toString())
  /**
   * Lets only the first lookup be attached, even if the immediate check and the manager listener
   * both find one.
   */
  private val subscribed = AtomicBoolean(false)

  /**
   * Assigned in subscribe(LookupImpl) before this object is registered as a listener, so the
   * callbacks that read it run after assignment.
   */
  @Volatile
  private lateinit var lookup: LookupImpl

  /** Last selected item in the lookup. */
  private var cachedSelectedItemId: RpcCompletionItemId? = null

  /** Last focus degree of the lookup. */
  private var cachedFocusDegree: LookupFocusDegree? = null

  /** Last sorted item IDs to track item appearance changes even when selection remains the same. */
  private var cachedSortedItemIds: List<RpcCompletionItemId> = emptyList()

  /**
   * With unlimited capacity, trySend does not fail for lack of space; it fails only after close,
   * so events sent after lookupCanceled are dropped.
   */
  private val outgoingEvents = Channel<RpcLookupElementEvent>(capacity = Channel.UNLIMITED)

  init {
    val streamJob = scope.launch {
      try {
        // consumeAsFlow can be collected only once, so this single call owns the channel.
        RpcCompletionService.getInstance().streamLookupEvents(outgoingEvents.consumeAsFlow().toRpc())
      }
      catch (e: CancellationException) {
        // cancellation just ends the stream
      }
      catch (e: Throwable) {
        if (e is ControlFlowException) {
          fcLogger.errorWithWarnDetails("Unexpected ControlFlowException", "exception=$e", RuntimeException(e))
        }
        else {
          fcLogger.error(e)
        }
      }
    }
    // Runs on normal, cancelled or failed completion, and cancels the child listener scope created
    // in subscribe() as well.
    streamJob.invokeOnCompletion {
      scope.cancel("completion stream finished")
    }
  }

  @RequiresEdt
  override fun uiRefreshed() {
    syncLookupState()
  }

  @RequiresEdt
  override fun currentItemChanged(event: LookupEvent) {
    syncLookupState()
  }

  @RequiresEdt
  private fun syncLookupState() {
    // Once the stream has finished there is nobody to send state to.
    if (!scope.isActive) {
      return
    }

    var alienItem: LookupElement? = null

    // Only FrontendLookupElement ids are kept; separators are skipped silently, and any other
    // element is dropped and reported once.
    val sortedIds = buildList {
      for (element: LookupElement in lookup.items) {
        val frontendElement = element.`as`(FrontendLookupElement::class.java)
        val id = if (frontendElement != null) {
          frontendElement.rpcId
        }
        else {
          // in case if we have alien items, we need to log an error to fix code
          if (alienItem == null && // remember only the first alien
              element.`as`(SeparatorLookupElement::class.java) == null) { // separators are OK
            alienItem = element
          }

          null
        }

        id?.let(::add)
      }
    }

    alienItem?.let {
      fcLogger.errorWithWarnDetails(
        "Alien lookup element is not a FrontendLookupElement, only Frontend lookup elements are expected",
        "alienItem=$alienItem"
      )
    }

    // skip the lookup while it shows items of another completion session
    if (sortedIds.isNotEmpty() && !completionState.isItemFromThisSession(sortedIds.first())) {
      return
    }

    val selectedItem = lookup.currentItem as? FrontendLookupElement
    val selectedId = selectedItem?.rpcId

    val focusDegree = lookup.lookupFocusDegree

    // List equality follows element order, so a reorder with the same items also counts as a
    // change.
    val sortedIdsChanged = sortedIds != cachedSortedItemIds

    val selectedItemIdChanged = selectedId != cachedSelectedItemId
    val focusChanged = focusDegree != cachedFocusDegree
    if (!sortedIdsChanged && !selectedItemIdChanged && !focusChanged) {
      // nothing has changed, do not emit the event
      return
    }

    // update caches even if emit fails
    cachedSortedItemIds = sortedIds
    // The trySend result is ignored, so an event that is not delivered is never retried.
    cachedSelectedItemId = selectedId
    cachedFocusDegree = focusDegree

    if (selectedItemIdChanged) {
      // A mod command is requested only when the selection changes, not when only the order or
      // focus changes.
      selectedItem?.let { item -> item.modCommandTracker?.requestModCommand(item.rpcId) }
    }

    // selectedItem is always sent (null id when the current item is not a frontend element); focus
    // and items are null unless changed. For example, a focus-only change sends items = null.
    val event = RpcLookupElementEvent.LookupStateChanged(
      requestId = requestId,
      selectedItem = RpcSelectedItem(selectedId),
      focusDegree = focusDegree.takeIf { focusChanged },
      items = sortedIds.takeIf { sortedIdsChanged },
    )
    emitEvent(event)
  }

  override fun lookupCanceled(event: LookupEvent) {
    fcLogger.info("Lookup canceled for request $requestId (explicit=${event.isCanceledExplicitly})")
    val projectId = event.lookup.project.projectId()
    // The Cancel event goes out before close, so it is the last event the channel accepts.
    emitEvent(RpcLookupElementEvent.Cancel(projectId = projectId, requestId = requestId))

    outgoingEvents.close()
  }

  override fun itemSelected(event: LookupEvent) {
    // A null item, or one that is not a frontend element, is reported with a null id.
    val item = event.item?.`as`(FrontendLookupElement::class.java)
    val selectedItemId = item?.rpcId

    val projectId = event.lookup.project.projectId()
    emitEvent(RpcLookupElementEvent.ItemSelected(projectId, selectedItemId))
  }

  private fun emitEvent(event: RpcLookupElementEvent) {
    logLookupElementEvent(fcLogger, event)
    outgoingEvents.trySend(event)
  }

  /**
   * Initialize a mirror between an existing [lookup] and an RPC client
   */
  private fun subscribe(lookup: LookupImpl) {
    // compareAndSet lets the first caller win; later lookups are ignored.
    if (subscribed.compareAndSet(false, true)) {
      this.lookup = lookup
      lookup.addLookupListener(this)
    }
  }

  /**
   * Initialize a mirror as a listener
   */
  fun subscribe() {
    if (trySubscribingNow(project)) {
      return
    }

    // A child Job, so it dies with scope but can be cancelled alone without ending the stream.
    val lookupManagerListenerScope = CoroutineScope(scope.coroutineContext + Job(scope.coroutineContext[Job]))

    // The connection belongs to the child scope and ends when that scope is cancelled.
    application.messageBus.connect(lookupManagerListenerScope).subscribe<LookupManagerListener>(
      LookupManagerListener.TOPIC,
      object : LookupManagerListener {
        override fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?) {
          // Guards against notifications that arrive after the listener scope has been cancelled.
          if (!lookupManagerListenerScope.isActive) {
            return
          }
          val lookupImpl = newLookup?.asCompletionLookup() ?: return
          subscribe(lookupImpl)
        }
      }
    )

    // Covers a lookup that became active between the first check and the connect; once attached,
    // the manager listener is no longer needed.
    if (trySubscribingNow(project)) {
      lookupManagerListenerScope.cancel()
    }
  }

  private fun trySubscribingNow(project: Project): Boolean {
    // Returns false when there is no active lookup or asCompletionLookup yields null.
    val lookupEx = LookupManager.getInstance(project).activeLookup ?: return false
    val lookupImpl = lookupEx.asCompletionLookup() ?: return false
    subscribe(lookupImpl)
    return true
  }
}
