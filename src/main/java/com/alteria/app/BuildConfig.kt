package com.alteria.app

// What Android's build would generate: this Maven build is a debug build.
object BuildConfig {
    const val DEBUG: Boolean = true
}
