// Stand-in for the remote-development client's editor synchronizer.
package com.jetbrains.rdclient.document

import com.intellij.openapi.editor.Editor

class EditorSynchronizer(val version: Any)

fun getEditorSynchronizer(editor: Editor) = editor.synchronizer
