package com.norvavex.bronline.launcher.di

/**
 * Where the support service is, and whether it is used at all.
 */
data class HelpshiftConfig(
    val enabled: Boolean,
    val domain: String,
    val platformId: String,
    val enableLogging: Boolean
)
