package com.norvavex.bronline.game.core.extension

fun String.Companion.empty(): String = ""

fun Int?.getOrZero(): Int = this ?: 0
