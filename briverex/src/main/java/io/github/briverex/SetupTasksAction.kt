/*
 * Configures a project's tasks after it has been evaluated, using its GunpowderExtension to decide
 * whether an extra apiJar task is created. The build task always depends on the remap jar, and
 * also on the api jar when that is enabled. Every JavaCompile and KotlinCompile task then gets a
 * configuration built from the same extension.
 */
package io.github.briverex

import net.fabricmc.loom.task.RemapJarTask
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.jvm.tasks.Jar
import org.gradle.kotlin.dsl.TaskContainerScope
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.create
import org.gradle.kotlin.dsl.the
import org.gradle.kotlin.dsl.withType
import org.jetbrains.kotlin.gradle.tasks.KotlinCompile
import kotlin.reflect.KProperty

class SetupTasksAction(
    private val scope: TaskContainerScope,
    internal val remapJar: TaskProvider<RemapJarTask>,
    private val remapJarMetadata: KProperty<*>
) : Action<Project> {

    override fun execute(afterEvaluate: Project) {
        with(afterEvaluate) {
            // The extension is read inside the after-evaluate action, so values set in the build
            // script are already applied.
            val ext = project.the<GunpowderExtension>()

            if (ext.apiJarEnabled) {
                this.configure<SourceSetContainer>(sourceSetsConfiguration)
                // The api jar configuration receives this action itself, along with the project
                // and extension.
                val apiJar = scope.create<Jar>("apiJar", apiJarConfiguration(afterEvaluate, ext))
                // build depends on the remapped jar and the api jar
                scope.named("build") {
                    // get() realizes the remap task.
                    dependsOn(remapJar.get(), apiJar)
                }
            } else {
                scope.named("build") {
                    dependsOn(remapJar.get())
                }
            }

            // Gradle's withType with an action also applies to matching tasks registered later,
            // not only existing ones.
            scope.withType<JavaCompile>(javaCompileConfiguration(ext))
            scope.withType<KotlinCompile>(kotlinCompileConfiguration(ext))
        }
    }

    private val sourceSetsConfiguration = SetupTasksSourceSetsLambda

    private fun apiJarConfiguration(afterEvaluate: Project, ext: GunpowderExtension) = SetupTasksApiJarLambda(this, afterEvaluate, ext)

    private fun javaCompileConfiguration(ext: GunpowderExtension) = SetupTasksJavaCompileLambda(ext)

    private fun kotlinCompileConfiguration(ext: GunpowderExtension) = SetupTasksKotlinCompileLambda(ext)
}
