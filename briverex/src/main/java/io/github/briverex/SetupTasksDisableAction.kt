package io.github.briverex

import org.gradle.api.Action
import org.gradle.api.Task

/**
 * Action that disables the task it is applied to.
 */
internal val disableAction: Action<Task> = object : Action<Task> {

	override fun execute(task: Task) {

		task.apply {
            // The task is skipped when run; its dependencies still execute.
            enabled = false
        }
	}
}
