/*
 * Groups the access, refresh and ID tokens; only module code constructs it.
 */
package io.alrelin.auth.flow

data class Tokens internal constructor(
    val accessToken: AccessToken,
    val refreshToken: RefreshToken,
    val idToken: IdToken,
)
