// Stand-in for the host editor's project.
package com.intellij.openapi.project

import com.intellij.codeInsight.lookup.LookupManager

class Project(val name: String) {
  val lookupManager = LookupManager()
}
