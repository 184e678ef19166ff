/*
 * Adds the kapt-generated resources folder under the build directory to the main source set, so
 * processor output is treated as main resources.
 */
package io.github.briverex

import org.gradle.api.Project
import org.gradle.api.tasks.SourceSetContainer

/**
 * Utility class to hold source set configuration code.
 */
internal class SourceSetsConfig(private val afterEvaluateProject: Project) : (SourceSetContainer) -> Unit {

    override fun invoke(sourceSets: SourceSetContainer) {
        sourceSets.getByName("main") {
            // The path is built from the absolute buildDir. For example, /p/build gives
            // /p/build/generated/source/kapt/main/resources.
            resources.srcDirs("${afterEvaluateProject.buildDir.absolutePath}/generated/source/kapt/main/resources")
        }
    }
}
