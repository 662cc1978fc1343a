package com.norvavex.bronline.launcher

/**
 * The app's settings: the game API, the community links and the services' keys. Every address
 * points at this machine.
 */
object Settings {
    const val CURRENT_API_URL = "http://127.0.0.1:8080/api/"
    const val API_USERNAME = "launcher"
    const val API_PASSWORD = "launcher"
    const val CURRENT_API_BACKUP_URL = "http://127.0.0.1:8081/api/"
    const val API_BACKUP_USERNAME = "launcher"
    const val API_BACKUP_PASSWORD = "launcher"

    const val URL_TELEGRAM = "http://127.0.0.1:8080/telegram"
    const val URL_TELEGRAM_BOT = "http://127.0.0.1:8080/telegram-bot"
    const val URL_VK = "http://127.0.0.1:8080/vk"
    const val URL_DISCORD = "http://127.0.0.1:8080/discord"
    const val URL_POLICY = "http://127.0.0.1:8080/policy"
    const val URL_OFFER = "http://127.0.0.1:8080/offer"

    /**
     * The currency of the store's prices, reported to analytics.
     */
    var GP_CURRENCY = ""

    const val APP_METRICA_API_KEY = "00000000-0000-0000-0000-000000000000"

    const val FIREBASE_APPLICATION_ID = "1:000000000000:android:0000000000000000"
    const val FIREBASE_PROJECT_ID = "launcher-local"
    const val FIREBASE_API_KEY = "AIza00000000000000000000000000000000000"

    const val HELPSHIFT_ENABLED = true
    const val HELPSHIFT_DOMAIN = "localhost"
    const val HELPSHIFT_PLATFORM_ID = "launcher_platform"
    const val HELPSHIFT_LOGGING = false
}
