package com.norvavex.bronline.game.core

/**
 * The game engine's native calls. The library is loaded by App before any of them runs.
 */
object JNILib {

    external fun start(
        width: Int,
        height: Int,
        densityDpi: Int,
        density: Float,
        versionCode: Int,
        nick: ByteArray,
        parameters: ByteArray,
        distributionType: Int,
        buildType: Int
    ): Boolean

    external fun step()

    external fun resize(width: Int, height: Int)

    external fun tryDownloadResources(
        isEnabledRecovery: Boolean,
        maxSpeed: Int,
        isEnabledCheckResources: Boolean,
        downloadTimeout: Int,
        connectionTimeout: Int,
        isEnabledSendingOfCDNMetric: Boolean,
        forceCheckResources: Boolean
    ): Boolean

    external fun getCurrentPatchVersion(): Int

    external fun getTargetPatchVersion(): Int
}
