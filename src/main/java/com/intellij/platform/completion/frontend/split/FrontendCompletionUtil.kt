/*
 * Shared frontend pieces: the logger, the user-data keys for a lookup's session and request
 * session, a scope factory, and asCompletionLookup. asCompletionLookup gives null for any lookup
 * that is not a LookupImpl or that holds no frontend session.
 */
package com.intellij.platform.completion.frontend.split

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal val fcLogger = Logger("#frontend.completion")

internal val frontendSessionKey = Key<FrontendCompletionSession>("frontendCompletionSession")
internal val frontendRequestSessionKey = Key<FrontendCompletionRequestSession>("frontendCompletionRequestSession")

/**
 * The scope has no parent, so only cancelling it ends it; SupervisorJob keeps one failed child
 * from cancelling the rest.
 */
internal fun Project.frontendCompletionScope(name: String): CoroutineScope =
  CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(name))

/** A [LookupImpl] in which a frontend session runs. */
internal fun Lookup.asCompletionLookup(): LookupImpl? =
  (this as? LookupImpl)?.takeIf { it.getUserData(frontendSessionKey) != null }
