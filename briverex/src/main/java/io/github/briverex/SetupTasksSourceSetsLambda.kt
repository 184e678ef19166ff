package io.github.briverex

import org.gradle.api.tasks.SourceSetContainer
import org.gradle.kotlin.dsl.creating

/**
 * Creates the "api" source set.
 */
internal object SetupTasksSourceSetsLambda: (SourceSetContainer) -> Unit {

	/**
	 * Throws if a source set named "api" already exists.
	 */
	override fun invoke(sourceSetContainer: SourceSetContainer) {

		// The property name is used as the source set name
		val api by sourceSetContainer.creating
	}
}
