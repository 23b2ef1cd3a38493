// The example: plays the host for one lookup, with the backend stand-in answering the words given.
package com.intellij.platform.completion.example

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProgressIndicator
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.completion.backend.StandInCompletionBackend
import com.intellij.platform.completion.backend.awaitUntil
import com.intellij.platform.completion.common.protocol.RpcCompletionItemId
import com.intellij.platform.completion.common.protocol.RpcLookupElementEvent
import com.intellij.platform.completion.common.protocol.RpcPrefixUpdate
import com.intellij.platform.completion.common.split.RpcCompletionService
import com.intellij.platform.completion.frontend.split.FrontendCompletionContributor
import com.intellij.psi.PsiElement
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rdclient.document.EditorSynchronizer

/**
 * Drives one lookup end to end against a StandInCompletionBackend that answers every request with
 * the program's arguments. Each step that reaches the backend goes through coroutines, so the code
 * waits on the backend's record before the next check.
 */
fun main(args: Array<String>) {
  val backend = StandInCompletionBackend(args.toList())
  // Must come before the first contribution, since the frontend finds its backend through
  // RpcCompletionService.getInstance().
  application.registerService(RpcCompletionService::class.java, backend)
  val project = Project("example")
  val editor = Editor(EditorSynchronizer(RdEditorVersion(3, RdDocumentVersion(7))))
  val lookup = LookupImpl(project)
  // Each call makes a fresh CompletionProgressIndicator, which becomes the current one, and
  // returns before the items arrive, hence the wait for itemsThen items.
  fun contribute(itemsThen: Int) {
    val parameters = CompletionParameters(PsiElement(project), editor, CompletionProgressIndicator(lookup), CompletionType.BASIC, 1)
    FrontendCompletionContributor().fillCompletionVariants(parameters, CompletionResultSet(lookup))
    awaitUntil { lookup.items.size == itemsThen }
  }

  contribute(args.size)
  lookup.show()
  lookup.typeChar('e')
  lookup.backspace()
  // Needs at least one argument: with none, lastIndex is -1 and select fails.
  lookup.select(lookup.items.lastIndex)
  // Four entries: the append and the truncate, plus the item ids sent for items made current.
  awaitUntil { backend.received.count { it is RpcPrefixUpdate || it is RpcCompletionItemId } == 4 }
  // Reuses the open session, so the lookup ends up with each word twice.
  contribute(2 * args.size)
  lookup.chooseItem()
  // One ItemSelected per contribution made to the session.
  awaitUntil { backend.received.count { it is RpcLookupElementEvent.ItemSelected } == 2 }
  println("The lookup shows: " + lookup.items.joinToString { it.lookupString })
  backend.received.forEach { println("The backend received $it") }
}
