/*
 * Holds the update manager's remote settings for downloads, resource checks, recovery and
 * A/B-tested flags, mapped from JSON by Gson through the @SerializedName keys. Every constructor
 * parameter has a default, so Kotlin generates a no-argument constructor and any key absent from
 * the response keeps its default value.
 */
package com.norvavex.bronline.game.model.remote.response.updateManager

import com.norvavex.bronline.game.core.FeatureFlagFlavorValue
import com.norvavex.bronline.game.core.FeatureFlagWithABTest
import com.google.gson.annotations.SerializedName

/**
 * Property names differ from the JSON keys (typesDownloadResources reads
 * "type_download_resources_3"), so renaming a property is safe but changing a key is not. Each
 * FeatureFlagWithABTest default receives the same string as its serialized key.
 */
data class FeatureFlags(
    @SerializedName("type_download_resources_3")
    val typesDownloadResources: FeatureFlagFlavorValue<String> = FeatureFlagFlavorValue(""),

    @SerializedName("download_size_without_confirm")
    val downloadSizeWithoutConfirm: Int = 100 * 1024, // 100KB

    @SerializedName("is_enabled_recovery")
    val isEnabledRecovery: Boolean = false,

    @SerializedName("is_enabled_check_resources")
    val isEnabledCheckResources: Boolean = false,

    @SerializedName("candidate_versions")
    val candidateVersions: FeatureFlagFlavorValue<Int> = FeatureFlagFlavorValue(0),

    @SerializedName("download_speed_limit")
    val downloadSpeedLimit: Int = 512 * 1024, // 512KB

    @SerializedName("download_timeout")
    val downloadTimeout: Int = 1200000, // 20min

    @SerializedName("connection_timeout")
    val connectionTimeout: Int = 15000, // 15sec

    @SerializedName("ab_test")
    val abTest: FeatureFlagFlavorValue<Int> = FeatureFlagFlavorValue(0),

    @SerializedName("next_slot_downloading")
    val nextSlotDownloading:FeatureFlagWithABTest = FeatureFlagWithABTest("next_slot_downloading"),

    @SerializedName("sending_of_cdn_metric")
    val sendingOfCDNMetric: FeatureFlagWithABTest = FeatureFlagWithABTest("sending_of_cdn_metric"),

    @SerializedName(value = "check_compatible_client_version")
    val checkCompatibleClientVersion: FeatureFlagWithABTest = FeatureFlagWithABTest("check_compatible_client_version"),

    @SerializedName("force_check_resources")
    val forceCheckResources: Boolean = false,
)
