// Stand-in for the host editor's completion service: it knows the completion that runs now.
package com.intellij.codeInsight.completion.impl

import com.intellij.codeInsight.completion.CompletionProgressIndicator

object CompletionServiceImpl {
  @Volatile
  var currentIndicator: CompletionProgressIndicator? = null

  fun getCurrentCompletionProgressIndicator(): CompletionProgressIndicator? = currentIndicator
}
