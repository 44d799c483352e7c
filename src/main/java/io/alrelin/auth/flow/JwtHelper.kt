/*
 * Resolves the RSA public key for a signed ID token: readKid pulls the key id from the header,
 * then jwkPublicKey fetches that JWK from the domain and rebuilds it as an RSA key. Non-fatal
 * errors return as Left, fatal ones are rethrown.
 */
package io.alrelin.auth.flow

import arrow.core.Either
import arrow.core.left
import arrow.core.nonFatalOrThrow
import arrow.core.right
import com.auth0.jwk.UrlJwkProvider
import com.fasterxml.jackson.databind.ObjectMapper
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object JwtHelper {
    fun jwkPublicKey(domain: String, kid: String): Either<Throwable, PublicKey> = try {
        val provider = UrlJwkProvider(domain)
        val jwk = provider[kid]
        val kf = KeyFactory.getInstance("RSA")
        kf.generatePublic(X509EncodedKeySpec(jwk.publicKey.encoded)).right()
    } catch (t: Throwable) {
        t.nonFatalOrThrow().left()
    }

    // Reads the "kid" field from the token's base64url-encoded header
    fun readKid(idToken: IdToken): Either<Throwable, String> = try {
        val headers = idToken.token.split(".")[0]
        val clearHeaders = String(Base64.getUrlDecoder().decode(headers))
        // A header without kid makes get return null, so asText throws and the result becomes a
        // Left.
        ObjectMapper().readTree(clearHeaders).get("kid").asText().right()
    } catch (t: Throwable) {
        t.nonFatalOrThrow().left()
    }
}
