package com.alteria.app

// What Android's build would generate: this Maven build is a debug build of version 0.3.1.
object BuildConfig {
    const val DEBUG: Boolean = true
    const val VERSION_NAME: String = "0.3.1"
}
