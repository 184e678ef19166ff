package io.github.briverex

import com.matthewprenger.cursegradle.CurseRelation

/**
 * Utility class to hold curse dependency configuration code.
 */
internal object RequiredMcDependency : (CurseRelation) -> Unit {

    override fun invoke(relation: CurseRelation) {
        // Every upload using this relation declares gunpowder-mc as required.
        relation.requiredDependency("gunpowder-mc")
    }
}
