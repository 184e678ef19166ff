/*
 * Names a Curse upload artifact from the project version, and adds the publish version when the
 * snapshot property reads as true.
 */
package io.github.briverex

import com.matthewprenger.cursegradle.CurseArtifact

/**
 * Utility class to hold curse artifact configuration code.
 */
internal class CurseArtifactName(private val curseConfig: CurseConfig) : (CurseArtifact) -> Unit {

    override fun invoke(artifact: CurseArtifact) {
        // The flag comes from toBoolean on the property value, so null or any text other than true
        // gives false. For example, version 1.2 with snapshot true and publish version 7 gives
        // gunpowder-1.2-7.jar.
        artifact.displayName =
            "gunpowder-${curseConfig.afterEvaluateProject.version}${if (curseConfig.publishSnapshot.getValue<String?>(null, curseConfig.publishSnapshotMetadata).toBoolean()) "-${curseConfig.publishVersion.getValue<String?>(null, curseConfig.publishVersionMetadata)}" else ""}.jar"
    }
}
