/*
 * Each random() call yields a fresh 32-byte verifier, base64url-encoded without padding, its
 * SHA-256 challenge in the same encoding, and a separate random state; nothing is kept between
 * calls.
 */
package io.alrelin.auth.flow

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Makes a fresh PKCE verifier, its S256 challenge (RFC 7636) and a state.
 */
internal object PKCE {
    private val random = SecureRandom()
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    private fun randomString(): String = ByteArray(32).also { random.nextBytes(it) }.let { encoder.encodeToString(it) }

    fun random(): PKCEChallenge {
        val verifier = randomString()
        val challenge = encoder.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        )
        return PKCEChallenge(verifier, challenge, randomString())
    }
}
