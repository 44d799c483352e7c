/*
 * Issues and reads offline tokens by wrapping a signed RSA JWT in Blowfish encryption keyed by the
 * user's lowercased email. The issuing path signs with a bundled private key, adds a machine
 * signature claim, then encrypts and Base64-encodes the result. The reading path reverses the
 * encoding, verifies the JWT with a bundled portal public key, and checks that the machine
 * signature matches this machine. Every step returns Either, and the first Left stops the chain.
 */
package io.alrelin.auth.offline

import arrow.core.Either
import arrow.core.flatMap
import io.alrelin.auth.user.AlrelinUser
import io.alrelin.auth.user.IdentityOrigin
import io.alrelin.auth.user.Logging
import io.alrelin.common.locale.Locales
import io.jsonwebtoken.Jwts
import org.slf4j.LoggerFactory
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Base64
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class OfflineAuthClient {

  private val log = LoggerFactory.getLogger(this.javaClass)

  /**
   * Both key files are read once, at construction; because getResource returns null for a missing
   * resource, construction throws if either file is absent.
   */
  private val alrelinOfflineTokenPrivateKey = this.javaClass.getResource("/jwt/alrelin_private_key.der").readBytes()

  private val portalTokenPublicKey = this.javaClass.getResource("/jwt/portal_public_key.der").readBytes()

  // quick safety check to make sure public key & private key are present
  // & correctly read into a byte array
  internal val keysInMemory = alrelinOfflineTokenPrivateKey.isNotEmpty() && portalTokenPublicKey.isNotEmpty()

  fun encodeJwsToToken(jws: String, email: String): Either<Throwable, String> =
    Either.catch {
      // Hash email
      val sha = MessageDigest.getInstance("SHA-256")
      val emailHash = sha.digest(email.lowercase(Locales.forLegacyPersistedValues).toByteArray(Charsets.UTF_8))

      // Key from hash
      val secretKey = SecretKeySpec(emailHash, "Blowfish")

      // base64 encoder
      val encoder = Base64.getEncoder()

      // decodeTokenToJws uses the same transformation string, so changing one side breaks tokens
      // already issued.
      val cipher = Cipher.getInstance("Blowfish")
      cipher.init(Cipher.ENCRYPT_MODE, secretKey)

      // Base64 output is ASCII, so reading it as UTF-8 gives the same text.
      encoder.encode(cipher.doFinal(jws.toByteArray(Charsets.UTF_8))).toString(Charsets.UTF_8)
    }

  /**
   * The private key is parsed again on every call, and a parse failure comes back as Left before
   * any signing.
   */
  fun generateOfflineAlrelinCode(email: String, createdAt: LocalDateTime): Either<Throwable, String> {
    val emailLC = email.lowercase(Locales.forLegacyPersistedValues)
    return privateKey(alrelinOfflineTokenPrivateKey)
      .flatMap { key ->
        Either.catch {
          // createdAt is read as UTC wall-clock time, and plusMonths clamps to month end, so a
          // code created on the 31st of a month expires on the last day of a shorter next month.
          val expiration = Date.from(createdAt.plusMonths(1).atZone(ZoneId.of("UTC")).toInstant())
          val dateCreatedAt = Date.from(createdAt.atZone(ZoneId.of("UTC")).toInstant())
          Jwts
            .builder()
            .setIssuer("alrelin-desktop")
            .setAudience("alrelin-portal")
            .setIssuedAt(dateCreatedAt)
            .setExpiration(expiration)
            .addClaims(mapOf("version" to 1, "signature" to Logging.signature))
            .signWith(key)
            .compact()
        }
      }.flatMap { jws -> encodeJwsToToken(jws, emailLC) }
  }

  fun decodeTokenToUser(token: String, email: String): Either<Throwable, AlrelinUser> =
    decodeTokenToJws(token, email).flatMap { jws -> jwsToUser(jws) }

  fun decodeTokenToJws(token: String, email: String): Either<Throwable, String> =
    Either.catch {
      // creating key from email hash
      val sha = MessageDigest.getInstance("SHA-256")
      val hash = sha.digest(email.lowercase(Locales.forLegacyPersistedValues).toByteArray(Charsets.UTF_8))
      val secret = SecretKeySpec(hash, "Blowfish")

      val cipher = Cipher.getInstance("Blowfish")
      cipher.init(Cipher.DECRYPT_MODE, secret)

      // Decoding inside the catch turns malformed Base64 into a Left instead of an exception.
      val decodedBytes = Base64.getDecoder().decode(token)

      cipher.doFinal(decodedBytes).toString(Charsets.UTF_8)
    }

  /**
   * Verification requires issuer alrelin-portal and audience alrelin-desktop, the reverse of what
   * generateOfflineAlrelinCode writes, so codes made here are not accepted here. Bad signatures,
   * expiry and claim mismatches throw inside parseClaimsJws and become Left. ignoreSignature skips
   * only the machine check.
   */
  fun jwsToUser(jws: String, ignoreSignature: Boolean = false): Either<Throwable, AlrelinUser> =
    publicKey(portalTokenPublicKey)
      .flatMap { key ->
        Either.catch {
          val claims = Jwts
            .parserBuilder()
            .requireIssuer("alrelin-portal")
            .requireAudience("alrelin-desktop")
            .setSigningKey(key)
            .build()
            .parseClaimsJws(jws)

          // A missing claim becomes the text "null" in the template, and that text is what gets
          // compared.
          if (!ignoreSignature && "${claims.body["signature"]}" != Logging.signature) {
            log.warn("A different machine signature was found in the offline token, ignoring...")
            throw Exception("An offline token can only be used on the machine that requested it.")
          }
          AlrelinUser.fromClaims(IdentityOrigin.OfflineIdentityOrigin(jws), claims)
        }
      }

  companion object {
    /**
     * The bytes must be PKCS#8 DER, and anything else comes back as Left.
     */
    private fun privateKey(pkey: ByteArray): Either<Throwable, PrivateKey> =
      Either.catch {
        val kf = KeyFactory.getInstance("RSA")
        val keySpecPrivate = PKCS8EncodedKeySpec(pkey)
        kf.generatePrivate(keySpecPrivate)
      }

    /**
     * The bytes must be X.509 SubjectPublicKeyInfo DER.
     */
    private fun publicKey(pkey: ByteArray): Either<Throwable, PublicKey> =
      Either.catch {
        val kf = KeyFactory.getInstance("RSA")

        val keySpecPublic = X509EncodedKeySpec(pkey)
        kf.generatePublic(keySpecPublic)
      }
  }
}
