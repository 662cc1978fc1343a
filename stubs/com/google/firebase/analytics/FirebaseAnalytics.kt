// Stand-in for Firebase Analytics, which isn't served: the app instance id is made and kept on the device.
package com.google.firebase.analytics

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAnalytics private constructor(private val context: Context) {

    val appInstanceId: Task<String>
        get() {
            val preferences = context.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE)
            val id = preferences.getString("app_instance_id", null)
                ?: UUID.randomUUID().toString().replace("-", "").also {
                    preferences.edit().putString("app_instance_id", it).apply()
                }
            // The task is already complete here, while the real SDK's task may complete later.
            return Tasks.forResult(id)
        }

    companion object {
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = FirebaseAnalytics(context.applicationContext)
    }
}
