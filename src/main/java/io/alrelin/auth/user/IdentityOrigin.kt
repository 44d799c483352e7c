/*
 * Records whether an identity came from live tokens and a public key or from a stored JWS string;
 * ifOnline and ifOffline return null for the other kind.
 */
package io.alrelin.auth.user

import io.alrelin.auth.flow.Tokens
import java.security.PublicKey

sealed interface IdentityOrigin {
    fun ifOnline() = this as? OnlineIdentityOrigin
    fun ifOffline() = this as? OfflineIdentityOrigin

    data class OnlineIdentityOrigin(
        val tokens: Tokens,
        val publicKey: PublicKey
    ): IdentityOrigin

    data class OfflineIdentityOrigin(
        val jws: String
    ) : IdentityOrigin
}
