package io.github.briverex

import net.fabricmc.loom.task.RemapJarTask
import org.gradle.api.Project
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.jvm.tasks.Jar
import org.gradle.kotlin.dsl.get
import org.gradle.kotlin.dsl.getValue
import org.gradle.kotlin.dsl.the

/**
 * Configures the api jar: the api source set output plus the api package
 * and Kotlin module file taken from the remapped jar.
 */
internal class SetupTasksApiJarLambda(
    private val outer: SetupTasksAction,
    private val project: Project,
    private val ext: GunpowderExtension,
) : (Jar) -> Unit {

	override fun invoke(jar: Jar) {

		jar.apply {

			val remapJar: RemapJarTask by outer.remapJar

			// The remapped jar must be built before its contents are copied below.
			dependsOn(remapJar)

			archiveClassifier.set("maven")

            from(project.the<SourceSetContainer>()["api"].output)

            from(this@SetupTasksApiJarLambda.project.zipTree(remapJar.archiveFile)) {

                include("${ext.apiPackage.replace('.', '/')}/**")
                include("META-INF/${project.name}.kotlin_module")
            }

            // Runs last, so the user's block can override anything set here.
            ext.apiJarBlock.invoke(this)
		}
	}
}
