/*
 * Adds the shade configuration to a shadow jar task and sends its archive to a devlibs folder
 * under the build directory.
 */
package io.github.briverex

import com.github.jengelman.gradle.plugins.shadow.tasks.ShadowJar
import org.gradle.api.NamedDomainObjectProvider
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.kotlin.dsl.ExistingDomainObjectDelegate
import org.gradle.kotlin.dsl.getValue
import kotlin.reflect.KProperty

/**
 * Configures the shadow jar: adds the shade configuration and writes the
 * output to build/devlibs.
 */
internal class SetupTasksShadowJarLambda(
    private val project: Project,
    private val shade: ExistingDomainObjectDelegate<NamedDomainObjectProvider<Configuration>>,
    private val shadeMetadata: KProperty<*>,
) : (ShadowJar) -> Unit {

	override fun invoke(shadowJar: ShadowJar) {

		shadowJar.apply {

			// The delegate is resolved with the stored property metadata, and the collection is
			// replaced by an appended copy rather than changed in place.
			configurations = configurations + listOf(shade.getValue(null, shadeMetadata).get())

            this@SetupTasksShadowJarLambda.project.run {
                destinationDirectory.set(file("${shadowJar.project.buildDir.absolutePath}/devlibs/"))
            }
		}
	}
}
