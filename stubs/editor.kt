// Stand-in for the host editor's editor.
package com.intellij.openapi.editor

import com.jetbrains.rdclient.document.EditorSynchronizer
import fleet.util.UID

class Editor(val synchronizer: EditorSynchronizer? = null) {
  val uid = UID.random()
}
