/*
 * Stand-in for the sign-in service, for the tests and the example: it is not the service. It runs
 * on localhost only, over HTTPS with the self-signed key in stubs/localhost.p12, and serves just
 * what AuthClient and OIDCClient call: the sign-in page, the token and revoke endpoints, the
 * signing keys and the OpenID Connect discovery document. Every user is unpaid unless a test's
 * own call to setPlan gives that e-mail a plan.
 */
package io.alrelin.auth.stub

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.time.Instant
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.text.Charsets.UTF_8

class AuthServerStub(port: Int = 0) : AutoCloseable {
  private class Grant(
    val clientId: String,
    val redirectUri: String,
    val challenge: String,
    val nonce: String?,
    val email: String,
    val name: String
  )

  private val mapper = ObjectMapper()
  private val encoder = Base64.getUrlEncoder().withoutPadding()
  private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
  private val kid = UUID.randomUUID().toString()
  private val codes = ConcurrentHashMap<String, Grant>()
  private val refreshTokens = ConcurrentHashMap<String, Grant>()
  private val plans = ConcurrentHashMap<String, Map<String, String>>()
  private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  val domain = "localhost:${server.address.port}"
  val publicKey: PublicKey = keyPair.public
  private val issuer = "https://$domain/"

  init {
    server.httpsConfigurator = HttpsConfigurator(sslContext())
    // A thread a request, so a browser's idle pre-opened connection blocks no other caller.
    server.executor = Executors.newCachedThreadPool()
    handle("/.well-known/jwks.json") { send(it, 200, jwks()) }
    handle("/.well-known/openid-configuration") { send(it, 200, discovery()) }
    handle("/authorize", ::authorize)
    handle("/oauth/token", ::token)
    handle("/oauth/revoke", ::revoke)
    server.start()
  }

  /**
   * Gives the ID tokens of this e-mail the plan claims; without this call the user is unpaid.
   */
  fun setPlan(email: String, type: String, expiry: String, fallbackReason: String? = null) {
    plans[email] = mapOf(
      NS + "subscription_type" to type,
      NS + "subscription_expiry" to expiry
    ) + (fallbackReason?.let { mapOf(NS + "subscription_fallback_reason" to it) } ?: emptyMap())
  }

  override fun close() = server.stop(0)

  private fun handle(path: String, handler: (HttpExchange) -> Unit) = server.createContext(path) { http ->
    try {
      handler(http)
    } catch (e: Exception) {
      send(http, 400, json("error" to "invalid_request", "error_description" to "$e"))
    }
  }

  private fun authorize(http: HttpExchange) {
    val q = params(http.requestURI.rawQuery)
    val email = q["email"]
    val name = q["name"]
    // Any e-mail and name pass, with no password or account check, which a real sign-in service
    // would require.
    if (email.isNullOrBlank() || name.isNullOrBlank()) {
      val hidden = q.filterKeys { it != "email" && it != "name" }.entries.joinToString("") { (k, v) ->
        """<input type="hidden" name="${escape(k)}" value="${escape(v)}">"""
      }
      send(
        http, 200, """<!DOCTYPE html><html><body><h1>Sign in (stand-in)</h1>
        |<form method="get" action="/authorize">$hidden
        |<p><label>E-mail <input name="email" type="email" required></label></p>
        |<p><label>Name <input name="name" required></label></p>
        |<button type="submit">Sign in</button></form></body></html>""".trimMargin(), "text/html"
      )
      return
    }
    val redirectUri = q.getValue("redirect_uri")
    val code = randomToken()
    codes[code] = Grant(q.getValue("client_id"), redirectUri, q.getValue("code_challenge"), q["nonce"], email, name)
    http.responseHeaders.add("Location", "$redirectUri?code=$code&state=${URLEncoder.encode(q["state"].orEmpty(), UTF_8)}")
    http.sendResponseHeaders(302, -1)
    http.close()
  }

  private fun token(http: HttpExchange) {
    val q = params(http.requestBody.readBytes().toString(UTF_8))
    val byCode = q["grant_type"] == "authorization_code"
    val grant = when (q["grant_type"]) {
      "authorization_code" -> codes.remove(q["code"])?.takeIf {
        // The verifier is checked only by S256, and code_challenge_method is ignored; under RFC
        // 7636 a request without that parameter means plain.
        it.clientId == q["client_id"] && it.redirectUri == q["redirect_uri"] &&
          it.challenge == encoder.encodeToString(sha256(q["code_verifier"].orEmpty()))
      }
      "refresh_token" -> refreshTokens[q["refresh_token"]]
      else -> null
    }
    if (grant == null) {
      send(http, 400, json("error" to "invalid_grant", "error_description" to "Unknown, used or mismatched grant"))
      return
    }
    val answer = mutableMapOf<String, Any>(
      "access_token" to randomToken(),
      "id_token" to idToken(grant),
      "token_type" to "Bearer",
      "expires_in" to 3600
    )
    if (byCode) answer["refresh_token"] = randomToken().also { refreshTokens[it] = grant }
    send(http, 200, mapper.writeValueAsString(answer))
  }

  private fun revoke(http: HttpExchange) {
    val body = mapper.readTree(http.requestBody)
    refreshTokens.remove(body.path("token").asText())
    send(http, 200, "{}")
  }

  private fun idToken(grant: Grant): String {
    val now = Instant.now()
    val claims = mapOf("email" to grant.email, "email_verified" to true, "name" to grant.name) +
      (grant.nonce?.let { mapOf("nonce" to it) } ?: emptyMap()) + plans[grant.email].orEmpty()
    return Jwts.builder()
      .setHeaderParam("kid", kid)
      .setIssuer(issuer)
      .setSubject(grant.email)
      .setAudience(grant.clientId)
      .setIssuedAt(Date.from(now))
      .setExpiration(Date.from(now.plusSeconds(3600)))
      .addClaims(claims)
      .signWith(keyPair.private, SignatureAlgorithm.RS256)
      .compact()
  }

  private fun jwks(): String {
    val key = keyPair.public as RSAPublicKey
    return json("keys" to listOf(
      mapOf("kty" to "RSA", "use" to "sig", "alg" to "RS256", "kid" to kid, "n" to unsigned(key.modulus), "e" to unsigned(key.publicExponent))
    ))
  }

  private fun discovery() = json(
    "issuer" to issuer,
    "authorization_endpoint" to "${issuer}authorize",
    "token_endpoint" to "${issuer}oauth/token",
    "jwks_uri" to "${issuer}.well-known/jwks.json",
    "response_types_supported" to listOf("code"),
    "subject_types_supported" to listOf("public"),
    "id_token_signing_alg_values_supported" to listOf("RS256")
  )

  private fun unsigned(i: BigInteger): String = i.toByteArray().let {
    encoder.encodeToString(if (it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it)
  }

  private fun send(http: HttpExchange, code: Int, body: String, type: String = "application/json") {
    val bytes = body.toByteArray(UTF_8)
    http.responseHeaders.add("Content-Type", "$type; charset=utf-8")
    http.sendResponseHeaders(code, bytes.size.toLong())
    http.responseBody.use { it.write(bytes) }
  }

  private fun json(vararg pairs: Pair<String, Any>) = mapper.writeValueAsString(mapOf(*pairs))

  private fun params(s: String?): Map<String, String> = s.orEmpty().split("&").filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore("="), UTF_8) to URLDecoder.decode(it.substringAfter("=", ""), UTF_8) }

  private fun escape(s: String) = s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")

  private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(UTF_8))

  private fun randomToken() = encoder.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })

  private fun sslContext(): SSLContext {
    val password = "changeit".toCharArray()
    val store = KeyStore.getInstance("PKCS12").apply { File("stubs/localhost.p12").inputStream().use { load(it, password) } }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
    return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
  }

  companion object {
    private const val NS = "https://alrelin.io/"
  }
}

fun main(args: Array<String>) {
  val stub = AuthServerStub(args.firstOrNull()?.toInt() ?: 8443)
  println("Sign-in stand-in listening on https://${stub.domain}/ (Ctrl+C stops it)")
}
