// Stand-in for the host editor's PSI: an element knows its project.
package com.intellij.psi

import com.intellij.openapi.project.Project

class PsiElement(val project: Project)
