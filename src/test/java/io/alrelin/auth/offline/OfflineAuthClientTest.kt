/*
 * Tests the offline activation code: generating it for an e-mail and a time, decoding it back into
 * a signed JWT for that e-mail, and refusing codes meant for another user or signed by another
 * key. The code is made once per test instance, from a mixed-case e-mail and a UTC time cut to
 * whole seconds.
 */
package io.alrelin.auth.offline

import io.alrelin.auth.user.Logging
import io.jsonwebtoken.Jwts
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Date
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OfflineAuthClientTest {
  private val client = OfflineAuthClient()
  /**
   * Nanoseconds are dropped because JWT dates keep whole seconds, so the issuedAt check below can
   * compare exactly.
   */
  private val createdAt = LocalDateTime.now(ZoneOffset.UTC).withNano(0)
  private val code = client.generateOfflineAlrelinCode("Ann@B.example", createdAt).fold({ throw it }, { it })

  @Test
  fun `offline code`() {
    // Decoding succeeds with differently cased e-mail, so the e-mail comparison ignores case.
    val jws = client.decodeTokenToJws(code, "ann@b.EXAMPLE").getOrNull()!!
    val der = javaClass.getResource("/jwt/alrelin_private_key.der")!!.readBytes()
    val private = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der)) as RSAPrivateCrtKey
    // The public half is rebuilt from the modulus and public exponent of the private key in the
    // test resources, to check the signature.
    val public = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(private.modulus, private.publicExponent))
    val claims = Jwts.parserBuilder().setSigningKey(public).build().parseClaimsJws(jws).body
    assertEquals("alrelin-desktop", claims.issuer)
    assertEquals("alrelin-portal", claims.audience)
    assertEquals(1, claims["version"])
    assertEquals(Logging.signature, claims["signature"])
    assertEquals(createdAt.toInstant(ZoneOffset.UTC), claims.issuedAt.toInstant())
    // The code expires one calendar month after its creation time.
    assertEquals(createdAt.plusMonths(1).toInstant(ZoneOffset.UTC), claims.expiration.toInstant())
  }

  @Test
  fun `offline token refused`() {
    // A code made here is not accepted back as a user token.
    assertTrue(client.decodeTokenToUser(code, "ann@b.example").isLeft())
    val ownKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
    // Right issuer, audience, claims and a far expiry, but signed with a fresh key, so only the
    // signature is left for jwsToUser to refuse.
    val forged = Jwts.builder()
      .setIssuer("alrelin-portal")
      .setAudience("alrelin-desktop")
      .setExpiration(Date.from(createdAt.plusYears(50).toInstant(ZoneOffset.UTC)))
      .addClaims(mapOf("email" to "ann@b.example", "signature" to Logging.signature))
      .signWith(ownKey)
      .compact()
    assertTrue(client.jwsToUser(forged).isLeft())
    val jws = client.decodeTokenToJws(code, "ann@b.example").getOrNull()
    // Another e-mail decodes the code to something else, or to nothing.
    assertNotEquals(jws, client.decodeTokenToJws(code, "eve@b.example").getOrNull())
  }
}
