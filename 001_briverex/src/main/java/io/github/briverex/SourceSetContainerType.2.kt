package io.github.briverex

import org.gradle.api.reflect.TypeOf
import org.gradle.api.tasks.SourceSetContainer

/**
 * Type token for looking up the SourceSetContainer.
 */
class SourceSetContainerType : TypeOf<SourceSetContainer>()
