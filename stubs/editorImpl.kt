// Stand-in for the host editor's editor ids.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor

fun Editor.editorId() = uid
