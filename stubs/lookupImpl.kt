// Stand-in for the host editor's lookup implementation. It also does what a user drives, and calls its listeners
// one at a time, as the host's single UI thread would.
package com.intellij.codeInsight.lookup.impl

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupFocusDegree
import com.intellij.codeInsight.lookup.LookupListener
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

interface PrefixChangeListener {
  fun afterAppend(c: Char)

  fun afterTruncate()
}

class SeparatorLookupElement : LookupElement() {
  override val lookupString = ""
}

class LookupImpl(override val project: Project) : UserDataHolderBase(), Lookup {
  private val listeners = CopyOnWriteArrayList<LookupListener>()
  private var prefixChangeListener: PrefixChangeListener? = null
  val items = CopyOnWriteArrayList<LookupElement>()
  /**
   * Fixed at FOCUSED here, unlike the platform's LookupImpl, whose focus degree changes.
   */
  val lookupFocusDegree = LookupFocusDegree.FOCUSED

  @Volatile
  var currentItem: LookupElement? = null
    private set

  fun addLookupListener(listener: LookupListener) {
    listeners += listener
  }

  fun setPrefixChangeListener(listener: PrefixChangeListener) {
    prefixChangeListener = listener
  }

  @Synchronized
  fun addItem(item: LookupElement) {
    items += item
    if (currentItem == null) currentItem = item
    listeners.forEach { it.uiRefreshed() }
  }

  @Synchronized
  fun show() {
    LookupManager.getInstance(project).activeLookup = this
    listeners.forEach { it.uiRefreshed() }
  }

  @Synchronized
  fun select(index: Int) {
    currentItem = items[index]
    listeners.forEach { it.currentItemChanged(LookupEvent(this, currentItem)) }
  }

  @Synchronized
  fun typeChar(c: Char) = prefixChangeListener?.afterAppend(c)

  @Synchronized
  fun backspace() = prefixChangeListener?.afterTruncate()

  /**
   * Only tells listeners here; the platform's LookupImpl also inserts the chosen item and hides
   * the popup.
   */
  @Synchronized
  fun chooseItem() = listeners.forEach { it.itemSelected(LookupEvent(this, currentItem)) }

  @Synchronized
  fun hide() = listeners.forEach { it.lookupCanceled(LookupEvent(this, null, isCanceledExplicitly = true)) }
}
