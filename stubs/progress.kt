// Stand-in for the host editor's progress API.
package com.intellij.openapi.progress

interface ProgressIndicator

object ProgressManager {
  /** No progress runs on a thread here, so none is cancelled. */
  fun checkCanceled() {}
}
