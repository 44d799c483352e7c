package io.alrelin.auth.flow

/**
 * Challenge used for the Proof Key for Code Exchange (PKCE)
 */
internal data class PKCEChallenge(
    val verifier: String,
    val challenge: String,
    val state: String
)
