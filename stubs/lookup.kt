// Stand-in for the host editor's lookup (completion popup) API: only the members that this project calls.
package com.intellij.codeInsight.lookup

import com.intellij.openapi.project.Project
import com.intellij.util.Topic
import com.intellij.util.application

interface Lookup {
  val project: Project
}

abstract class LookupElement {
  abstract val lookupString: String

  fun <T> `as`(clazz: Class<T>): T? = if (clazz.isInstance(this)) clazz.cast(this) else null
}

class LookupEvent(val lookup: Lookup, val item: LookupElement?, val isCanceledExplicitly: Boolean = false)

/**
 * The platform's enum also has SEMI_FOCUSED, which this stub leaves out.
 */
enum class LookupFocusDegree { FOCUSED, UNFOCUSED }

interface LookupListener {
  fun lookupCanceled(event: LookupEvent) {}

  fun itemSelected(event: LookupEvent) {}

  fun currentItemChanged(event: LookupEvent) {}

  fun uiRefreshed() {}
}

interface LookupManagerListener {
  fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?)

  companion object {
    val TOPIC = Topic<LookupManagerListener>()
  }
}

class LookupManager {
  @Volatile
  var activeLookup: Lookup? = null
    set(value) {
      val old = field
      field = value
      application.messageBus.publish(LookupManagerListener.TOPIC) { it.activeLookupChanged(old, value) }
    }

  companion object {
    fun getInstance(project: Project) = project.lookupManager
  }
}
