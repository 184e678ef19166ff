/*
 * Makes the project's remapJar task the main CurseForge upload, names it through CurseArtifactName
 * and adds its relations through RequiredMcDependency. The two delegate and property pairs for
 * publishSnapshot and publishVersion are held so that CurseArtifactName, given this config, can
 * reach them.
 */
package io.github.briverex

import com.matthewprenger.cursegradle.CurseExtension
import org.gradle.api.Project
import org.gradle.kotlin.dsl.PropertyDelegate
import kotlin.reflect.KProperty

/**
 * Utility class to hold CurseForge extension configuration code.
 */
internal class CurseConfig(
    val afterEvaluateProject: Project,
    val publishSnapshot: PropertyDelegate,
    val publishSnapshotMetadata: KProperty<*>,
    val publishVersion: PropertyDelegate,
    val publishVersionMetadata: KProperty<*>
) : (CurseExtension) -> Unit {

    override fun invoke(curse: CurseExtension) {
        curse.mainArtifact(afterEvaluateProject.tasks.named("remapJar")) {
            CurseArtifactName(this@CurseConfig)(this)
            relations(FunctionAction(RequiredMcDependency))
        }
    }
}
