package com.norvavex.bronline.game.core.preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The game's settings and player data, kept in one SharedPreferences file.
 */
object Preferences {

    private const val PREFERENCES_NAME = "settings"

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * -1 when unset, unless another default is given.
     */
    fun getInteger(context: Context, key: String, defaultValue: Int = -1): Int =
        preferences(context).getInt(key, defaultValue)

    fun putInteger(context: Context, key: String, value: Int) =
        preferences(context).edit().putInt(key, value).apply()

    fun getFloat(context: Context, key: String, defaultValue: Float = -1f): Float =
        preferences(context).getFloat(key, defaultValue)

    fun putFloat(context: Context, key: String, value: Float) =
        preferences(context).edit().putFloat(key, value).apply()

    /**
     * "" when unset, unless another default is given.
     */
    fun getString(context: Context, key: String, defaultValue: String = ""): String =
        preferences(context).getString(key, defaultValue) ?: defaultValue

    /**
     * Null for a null context.
     */
    @JvmName("getStringOrNull")
    fun getString(context: Context?, key: String): String? = context?.let { getString(it, key) }

    fun putString(context: Context, key: String, value: String) =
        preferences(context).edit().putString(key, value).apply()

    fun getBoolean(context: Context, key: String, defaultValue: Boolean = false): Boolean =
        preferences(context).getBoolean(key, defaultValue)

    /**
     * Whether the game has already handed this RuStore purchase to the backend.
     */
    fun isRustorePurchaseSent(context: Context, purchaseId: String): Boolean =
        getBoolean(context, "rustore_purchase_sent_$purchaseId")
}
