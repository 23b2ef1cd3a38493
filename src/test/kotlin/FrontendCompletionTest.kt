/*
 * Checks the frontend against a StandInCompletionBackend that answers every request with zebra and
 * zenith, and asserts on what the backend records. Each test gets one project, lookup and editor
 * at caret version 4 and document version 9. contribute runs the contributor and waits for an item
 * count, because items arrive from coroutines. The helpers filter the backend's record by type,
 * fetch the current request, list the ids of the frontend's own elements and tell whether the
 * lookup's session key was cleared. Checks on later events wait with awaitUntil first, since those
 * events are sent asynchronously.
 */
package com.intellij.platform.completion.frontend.split

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProgressIndicator
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupFocusDegree
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeInsight.lookup.impl.SeparatorLookupElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.platform.completion.backend.StandInCompletionBackend
import com.intellij.platform.completion.backend.awaitUntil
import com.intellij.platform.completion.common.protocol.RpcCompletionItemId
import com.intellij.platform.completion.common.protocol.RpcCompletionRequest
import com.intellij.platform.completion.common.protocol.RpcCompletionSessionId
import com.intellij.platform.completion.common.protocol.RpcLookupElementEvent.Cancel
import com.intellij.platform.completion.common.protocol.RpcLookupElementEvent.ItemSelected
import com.intellij.platform.completion.common.protocol.RpcLookupElementEvent.LookupStateChanged
import com.intellij.platform.completion.common.protocol.RpcPrefixUpdate
import com.intellij.platform.completion.common.protocol.RpcSelectedItem
import com.intellij.platform.completion.common.split.RpcCompletionService
import com.intellij.platform.project.projectId
import com.intellij.psi.PsiElement
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rdclient.document.EditorSynchronizer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.cancel

class FrontendCompletionTest {
  private val backend = StandInCompletionBackend(listOf("zebra", "zenith"))
  private val project = Project("test")
  private val lookup = LookupImpl(project)
  private val editor = Editor(EditorSynchronizer(RdEditorVersion(4, RdDocumentVersion(9))))

  init {
    // Each test instance registers its own backend on the one shared application, so every test
    // starts with an empty record.
    application.registerService(RpcCompletionService::class.java, backend)
  }

  /**
   * Uses SMART with invocation count 2, which the first test expects to find copied into the
   * request.
   */
  private fun parameters(editor: Editor = this.editor, process: ProgressIndicator = CompletionProgressIndicator(lookup)) =
    CompletionParameters(PsiElement(project), editor, process, CompletionType.SMART, 2)

  private fun contribute(itemsThen: Int) {
    FrontendCompletionContributor().fillCompletionVariants(parameters(), CompletionResultSet(lookup))
    awaitUntil { lookup.items.size == itemsThen }
  }

  private inline fun <reified T> received() = backend.received.filterIsInstance<T>()

  /**
   * The two !! require that a request session is current and that start has already set its
   * request.
   */
  private fun request() = FrontendCompletionService.currentCompletionRequestSession()!!.request!!

  private fun ids() = lookup.items.filterIsInstance<FrontendLookupElement>().map { it.rpcId }

  /**
   * The key is cleared when a session ends: by choosing an item, by hiding the lookup or by
   * cancelling the session scope, as the tests below expect.
   */
  private fun sessionEnded() = lookup.getUserData(frontendSessionKey) == null

  @Test
  fun `completion request`() {
    contribute(2)
    assertEquals(listOf("zebra", "zenith"), lookup.items.map { it.lookupString })
    val request = request()
    // Exactly one request reaches the backend, and it is the one held by the request session.
    assertEquals(listOf(request), received<RpcCompletionRequest>())
    assertEquals(listOf(4, 9, CompletionType.SMART, 2), request.run { listOf(caretModelVersion, documentVersion, completionType, invocationCount) })
    val bare = prepareCompletionRequest(parameters(Editor()), request.sessionId)
    assertEquals(listOf(-1, -1), listOf(bare.caretModelVersion, bare.documentVersion))
    // A process that is not a CompletionProgressIndicator is rejected with IllegalStateException.
    assertFailsWith<IllegalStateException> {
      FrontendCompletionService.startCompletionRequest(parameters(process = object : ProgressIndicator {}), CompletionResultSet(lookup))
    }
  }

  @Test
  fun `session reuse, item chosen, prefix changes`() {
    contribute(2)
    // The second contribution reuses the open session, so the lookup holds four items and the
    // backend sees one session id until that session ends.
    contribute(4)
    lookup.show()
    lookup.chooseItem()
    // Choosing ends the session and sends one ItemSelected per contribution; the first one names
    // the first item, which addItem made current.
    awaitUntil { sessionEnded() && received<ItemSelected>().size == 2 }
    assertEquals(ItemSelected(project.projectId(), ids()[0]), received<ItemSelected>()[0])
    // No session is live at this point, and the wait below expects only the 'y' and the backspace
    // to reach the backend.
    lookup.typeChar('x')
    contribute(6)
    lookup.typeChar('y')
    lookup.backspace()
    awaitUntil { received<RpcPrefixUpdate>().size == 2 }
    // Compared as a set, so the order in which the two updates arrive is not checked.
    assertEquals(setOf(RpcPrefixUpdate.Append('y'), RpcPrefixUpdate.Truncate), received<RpcPrefixUpdate>().toSet())
    // Two sessions: the one ended by choosing, and the one opened by the third contribution.
    assertEquals(2, received<RpcCompletionSessionId>().size)
  }

  @Test
  fun `lookup mirror, subscribed once its completion lookup is active`() {
    contribute(2)
    // The separator and the element from elsewhere must be left out of the item list that the
    // mirror reports.
    lookup.addItem(SeparatorLookupElement())
    lookup.addItem(object : LookupElement() {
      override val lookupString = "alien"
    })
    // Activates an unrelated lookup first; only activating this lookup should start the mirror.
    LookupImpl(project).show()
    lookup.show()
    lookup.select(0)
    lookup.select(1)
    awaitUntil { received<LookupStateChanged>().size == 2 && received<RpcCompletionItemId>().size == 2 }
    val (first, second) = ids()
    // The first state carries the focus degree and the filtered items; the later change carries
    // only the new selection, with focus degree and items left null.
    val focused = LookupStateChanged(request().id, RpcSelectedItem(first), LookupFocusDegree.FOCUSED, listOf(first, second))
    assertEquals(listOf(focused, LookupStateChanged(request().id, RpcSelectedItem(second), null, null)), received<LookupStateChanged>())
    // Both items made current also reach the backend through requestModCommand.
    assertEquals(setOf(first, second), received<RpcCompletionItemId>().toSet())
  }

  @Test
  fun `lookup mirror skips another session's items`() {
    contribute(2)
    lookup.show()
    (lookup.getUserData(frontendSessionKey) as FrontendCompletionSessionImpl).scope.cancel()
    awaitUntil { sessionEnded() }
    contribute(4)
    awaitUntil { received<LookupStateChanged>().any { it.items?.size == 4 } }
    // Although a state listing all four items has reached the backend, none was sent under the new
    // request's id.
    assertEquals(emptyList(), received<LookupStateChanged>().filter { it.requestId == request().id })
  }

  @Test
  fun `lookup cancelled`() {
    contribute(2)
    lookup.show()
    lookup.hide()
    // The backend records "events ended" only after the event flow completes, so this waits for
    // both the end of the stream and the cleared key.
    awaitUntil { "events ended" in backend.received && sessionEnded() }
    val cancel = Cancel(project.projectId(), request().id)
    // Item ids are filtered out, so the last two entries must be this request's Cancel followed by
    // the end of the stream.
    assertEquals(listOf(cancel, "events ended"), backend.received.filter { it !is RpcCompletionItemId }.takeLast(2))
  }
}
