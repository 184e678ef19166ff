package io.github.briverex

import com.matthewprenger.cursegradle.CurseExtension
import org.gradle.api.reflect.TypeOf

/**
 * The [CurseExtension] type reference.
 */
class CurseExtensionType : TypeOf<CurseExtension>()
