package io.github.briverex

import org.gradle.api.publish.PublishingExtension
import org.gradle.api.reflect.TypeOf

/**
 * The [PublishingExtension] type reference.
 */
class PublishingExtensionType : TypeOf<PublishingExtension>()
