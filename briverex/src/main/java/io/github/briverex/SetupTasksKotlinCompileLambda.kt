package io.github.briverex

import org.jetbrains.kotlin.gradle.tasks.KotlinCompile

/**
 * Sets the JVM target of a Kotlin compile task and enables context receivers.
 */
internal class SetupTasksKotlinCompileLambda(
    private val ext: GunpowderExtension,
) : (KotlinCompile) -> Unit {

	override fun invoke(kotlinCompile: KotlinCompile) {

		kotlinCompile.apply {
			kotlinOptions {
				// Matches the Java target so both compilers emit the same bytecode level.
				jvmTarget = ext.javaVersion.toString()
				// Appended so flags set elsewhere are kept.
				freeCompilerArgs += listOf("-Xcontext-receivers")
			}
		}
	}
}
