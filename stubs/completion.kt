// Stand-in for the host editor's completion API: only the members that this project calls.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.completion.impl.CompletionServiceImpl
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiElement

enum class CompletionType { BASIC, SMART }

class CompletionParameters(
  val position: PsiElement,
  val editor: Editor,
  val process: ProgressIndicator,
  val completionType: CompletionType,
  val invocationCount: Int,
)

/** The current completion from its start. */
class CompletionProgressIndicator(val lookup: LookupImpl) : UserDataHolderBase(), ProgressIndicator {
  init {
    CompletionServiceImpl.currentIndicator = this
  }
}

class CompletionResultSet(private val lookup: LookupImpl) {
  /**
   * Adds straight to the lookup; the platform's result set first drops elements its prefix matcher
   * rejects.
   */
  fun addElement(element: LookupElement) = lookup.addItem(element)
}

abstract class CompletionContributor {
  abstract fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet)
}
