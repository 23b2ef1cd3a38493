// Stand-in for the host editor's project ids, which name a project to the other process.
package com.intellij.platform.project

import com.intellij.openapi.project.Project

data class ProjectId(val name: String)

fun Project.projectId() = ProjectId(name)
