package com.alteria.app.data

import kotlinx.serialization.Serializable

/**
 * Credentials for the Rove backend API.
 */
@Serializable
data class RoveCredentials(
    val deviceId: String,
    val privateKey: String,
    val accessToken: String,
    val accessExpires: Long,
    val refreshToken: String,
    val refreshExpires: Long,
)
