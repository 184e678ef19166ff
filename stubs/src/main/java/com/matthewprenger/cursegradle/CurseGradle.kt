/*
 * Stand-in for CurseGradle: its plugin adds the curseforge extension, which holds the project's main
 * artifact, its display name and relations as set. Nothing is uploaded: CurseForge is a server.
 */
package com.matthewprenger.cursegradle

import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Adds the curseforge extension.
 */
class CurseGradlePlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.extensions.create("curseforge", CurseExtension::class.java)
    }
}

/**
 * The CurseForge project to upload.
 */
open class CurseExtension {
    var mainArtifact: CurseArtifact? = null

    fun mainArtifact(artifact: Any, configure: Action<CurseArtifact>) {
        mainArtifact = CurseArtifact(artifact).also(configure::execute)
    }
}

/**
 * A file to upload and how it is shown.
 */
class CurseArtifact(val artifact: Any) {
    var displayName: String? = null
    val relations = CurseRelation()

    fun relations(configure: Action<CurseRelation>) = configure.execute(relations)
}

/**
 * The CurseForge projects that an artifact depends on.
 */
class CurseRelation {
    val requiredDependencies = mutableListOf<String>()

    fun requiredDependency(slug: String) {
        requiredDependencies += slug
    }
}
