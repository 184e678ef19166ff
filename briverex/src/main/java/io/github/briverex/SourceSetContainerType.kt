package io.github.briverex

import org.gradle.api.reflect.TypeOf
import org.gradle.api.tasks.SourceSetContainer

/**
 * The [SourceSetContainer] type reference.
 */
class SourceSetContainerType : TypeOf<SourceSetContainer>()
