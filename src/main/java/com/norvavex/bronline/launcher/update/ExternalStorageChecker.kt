package com.norvavex.bronline.launcher.update

import android.os.Environment
import android.os.StatFs

object ExternalStorageChecker {

    /**
     * Bytes free on the storage that holds the app's data.
     */
    fun getAvailableInternalStorage(): Long = StatFs(Environment.getDataDirectory().path).availableBytes
}
