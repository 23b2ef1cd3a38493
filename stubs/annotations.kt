// Stand-in for the host editor's threading annotations.
package com.intellij.util.concurrency.annotations

/** The function runs on the UI thread. */
annotation class RequiresEdt
