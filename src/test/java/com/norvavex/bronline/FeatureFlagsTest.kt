/*
 * Checks that Gson maps snake_case JSON keys onto FeatureFlags and that keys absent from the JSON
 * keep their defaults. Each parsed instance is compared with one built from named arguments, so
 * assertEquals needs every other field to equal its default.
 */
package com.norvavex.bronline

import com.norvavex.bronline.game.core.FeatureFlagFlavorValue
import com.norvavex.bronline.game.core.FeatureFlagWithABTest
import com.norvavex.bronline.game.model.remote.response.updateManager.FeatureFlags
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class FeatureFlagsTest {

    @Test
    fun givenKeysAreParsedAndMissingOnesKeepTheirDefaults() {
        assertEquals(
            FeatureFlags(downloadTimeout = 5000, isEnabledRecovery = true),
            Gson().fromJson("""{"download_timeout": 5000, "is_enabled_recovery": true}""", FeatureFlags::class.java)
        )
        // Nested objects map through their value and name keys into FeatureFlagFlavorValue and
        // FeatureFlagWithABTest.
        assertEquals(
            FeatureFlags(candidateVersions = FeatureFlagFlavorValue(7), sendingOfCDNMetric = FeatureFlagWithABTest("cdn_b")),
            Gson().fromJson("""{"candidate_versions": {"value": 7}, "sending_of_cdn_metric": {"name": "cdn_b"}}""", FeatureFlags::class.java)
        )
    }
}
