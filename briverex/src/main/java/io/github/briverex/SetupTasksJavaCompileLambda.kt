package io.github.briverex

import org.gradle.api.JavaVersion
import org.gradle.api.tasks.compile.JavaCompile

/**
 * Sets the Java source and target compatibility of a compile task.
 */
internal class SetupTasksJavaCompileLambda(
    private val ext: GunpowderExtension,
) : (JavaCompile) -> Unit {

	override fun invoke(javaCompile: JavaCompile) {

		javaCompile.apply {
			sourceCompatibility = JavaVersion.VERSION_1_8.toString()
			// The source level is fixed at 1.8; javac rejects a lower target.
			targetCompatibility = ext.javaVersion.toString()
		}
	}
}
