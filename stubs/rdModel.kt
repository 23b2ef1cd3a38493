// Stand-in for the remote-development protocol's editor version.
package com.jetbrains.rd.ide.model

data class RdDocumentVersion(val value: Int)

data class RdEditorVersion(val caretModelVersion: Int, val documentVersion: RdDocumentVersion)
