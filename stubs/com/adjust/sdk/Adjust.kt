// Stand-in for the Adjust attribution SDK, which isn't served: offline it never learns a device id.
package com.adjust.sdk

fun interface OnAdidReadListener {
    fun onAdidRead(adid: String?)
}

object Adjust {
    @JvmStatic
    fun getAdid(listener: OnAdidReadListener) {
        // Always null here, while the real Adjust passes the device's adid once it has one.
        listener.onAdidRead(null)
    }
}
