/*
 * Holds the custom attribute keys that the AppMetrica engine sends profile values under.
 */
@file:JvmName("AnalyticEngineYandexAppMetricaKt")

package com.norvavex.bronline.analytics

const val NICK_SERVER_CUSTOM_KEY = "nick_server"

const val LANGUAGE_CUSTOM_KEY = "device_language"

const val GEO_CUSTOM_KEY = "device_geo"

const val GP_CUSTOM_KEY = "gp_currency"
