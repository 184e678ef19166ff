/*
 * Sets up resource processing so it runs after the kaptKotlin task and, once the project is
 * evaluated, fills the version placeholders in fabric.mod.json.
 */
package io.github.briverex

import org.gradle.api.NamedDomainObjectProvider
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.kotlin.dsl.ExistingDomainObjectDelegate
import org.gradle.kotlin.dsl.expand
import org.gradle.kotlin.dsl.the
import org.gradle.language.jvm.tasks.ProcessResources
import kotlin.reflect.KProperty

/**
 * Configures the resource processing task: runs after kapt and fills the
 * version placeholders in fabric.mod.json.
 */
internal class SetupTasksProcessResourcesLambda(
    private val project: Project,
    private val shade: ExistingDomainObjectDelegate<NamedDomainObjectProvider<Configuration>>,
    private val shadeMetadata: KProperty<*>,
) : (ProcessResources) -> Unit {

	override fun invoke(processResources: ProcessResources) {

		processResources.apply {
			dependsOn("kaptKotlin")
			// Deferred to afterEvaluate so the extension's values are read only after the build
			// script has set them.
			this@SetupTasksProcessResourcesLambda.project.afterEvaluate {
				project.the<GunpowderExtension>().let { ext ->
					filesMatching("fabric.mod.json") {
						// A null extension version becomes "*"; for example, project version 1.2
						// with no version set gives version=1.2 and gunpowder=*.
						expand("version" to project.version, "gunpowder" to (ext.version ?: "*"))
					}
				}
			}
		}
	}
}
