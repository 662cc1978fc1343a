package com.norvavex.bronline.game.core

import com.norvavex.bronline.BuildConfig

/**
 * The store this build is made for; the code is what the engine receives.
 */
enum class DistributionType(val code: Int) {
    MARKET(0),
    RUSTORE(1);

    companion object {
        fun fromBuildConfig(): DistributionType = valueOf(BuildConfig.FLAVOR.uppercase())
    }
}
