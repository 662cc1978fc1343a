package com.norvavex.bronline.game.core

/**
 * A feature flag that an A/B test decides, known by its name.
 */
data class FeatureFlagWithABTest(
    val name: String
)
