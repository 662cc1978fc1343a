package com.norvavex.bronline.game.core

/**
 * A feature flag's value for this flavour.
 */
data class FeatureFlagFlavorValue<T>(
    val value: T
)
