package com.norvavex.bronline.game.core

import com.norvavex.bronline.BuildConfig

/**
 * Release or debug build; the code is what the engine receives.
 */
enum class BuildType(val code: Int) {
    RELEASE(0),
    DEBUG(1);

    companion object {
        fun fromBuildConfig(): BuildType = valueOf(BuildConfig.BUILD_TYPE.uppercase())
    }
}
