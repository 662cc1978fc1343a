/*
 * Carries one update-manager response's flags and limits for downloading and checking resources,
 * with no defaults or validation, so every field must be supplied at construction.
 */
package com.norvavex.bronline.game.model.remote.response.updateManager

data class FeatureFlag(
    val typeDownloadResources: String,

    val downloadSizeWithoutConfirm: Int,

    val isEnabledRecovery: Boolean,

    val downloadSpeedLimit: Int,

    val isEnabledCheckResources: Boolean,

    val candidateVersion: Int,

    val downloadTimeout: Int,

    val connectionTimeout: Int,

    val isEnabledNextSlotDownloading: Boolean,

    val isEnabledSendingOfCDNMetric: Boolean,

    val isEnabledCheckCompatibleClientVersion: Boolean,

    val forceCheckResources: Boolean,
)
