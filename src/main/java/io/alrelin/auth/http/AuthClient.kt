/*
 * Runs a PKCE authorization-code login against the OAuth server at config.domain.
 * getLoginScreenUrl starts a local HTTP server, stores a fresh PKCE challenge and returns an
 * authorize URL that redirects back to that server's port. processHttpResponse handles that
 * redirect: it matches the state to a stored challenge, exchanges the code for tokens and verifies
 * the ID token with a key found by its kid. It then passes the user to the caller's callback and
 * answers the browser with a success or failure page. Separate methods refresh and revoke tokens,
 * and close shuts the local server.
 */
package io.alrelin.auth.http

import arrow.core.Either
import arrow.core.flatMap
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.sun.net.httpserver.HttpExchange
import io.alrelin.auth.AuthConfiguration
import io.alrelin.auth.AuthException
import io.alrelin.auth.flow.AccessToken
import io.alrelin.auth.flow.IdToken
import io.alrelin.auth.flow.JwtHelper
import io.alrelin.auth.flow.PKCE
import io.alrelin.auth.flow.PKCEChallenge
import io.alrelin.auth.flow.RefreshToken
import io.alrelin.auth.flow.Tokens
import io.alrelin.auth.user.AlrelinUser
import io.alrelin.auth.user.IdentityOrigin
import io.alrelin.auth.user.Logging
import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jws
import io.jsonwebtoken.Jwts
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

class AuthClient(val appVersion: String, val config: AuthConfiguration, val errorTracker: (Throwable) -> Unit) :
  AutoCloseable {

  private val logger = LoggerFactory.getLogger(javaClass)
  private val httpServer = lazy { LocalAuthHttpServer() }
  /**
   * The page URLs are filled in once here, while {error} stays in the failure template and is
   * replaced on each response.
   */
  private val successHtmlTemplate = javaClass.getResource("/successful_login.html")
    .readBytes().toString(Charsets.UTF_8)
    .replace("{success-url}", config.onSuccessUrl)
  private val failedHtmlTemplate = javaClass.getResource("/failed_login.html")
    .readBytes().toString(Charsets.UTF_8)
    .replace("{failure-url}", config.onFailureUrl)

  /**
   * The callback finds its challenge by state in this list; a copy-on-write list lets login calls
   * and the server's handler thread reach it at the same time.
   */
  private val pkceChallenges = CopyOnWriteArrayList<PKCEChallenge>()

  /**
   * The same port goes into the handler and the authorize URL, so the token exchange can send a
   * redirect_uri identical to the one the server saw.
   */
  fun getLoginScreenUrl(updateUser: (AlrelinUser) -> Unit): String {
    val port =
      httpServer.value.startHttpServerIfNotUpYet { http: HttpExchange, port: Int -> processHttpResponse(http, port, updateUser) }
    val pkce = PKCE.random().also {
      logger.debug("New PKCE for state: {}", it.state)
      pkceChallenges += it
    }
    return getAuthorizationUrl(pkce.challenge, pkce.state, port).also {
      logger.debug("Authorization Url: {}", it)
    }
  }

  /**
   * Checks run in order: a provider error, then a missing code, then an unknown state; each one
   * sends a 500 page and returns before any token request.
   */
  private fun processHttpResponse(http: HttpExchange, port: Int, updateUser: (AlrelinUser) -> Unit) {
    val qs = HttpHelper.parseQueryString(http.requestURI.rawQuery)
    logger.trace("Got {}", qs.keys)
    qs["error"]?.let {
      val errorDesc = qs["error_description"]
      logger.warn("Error during authentication callback: $it: $errorDesc")
      // A "Too many logins" description becomes a fixed error code; any other provider error is
      // escaped before it is put into the HTML page.
      val errorPage = if (errorDesc?.contains("Too many logins") == true) {
        failedHtmlTemplate.replace("{error}", "too_many_logins")
      } else failedHtmlTemplate.replace("{error}", escapeHtml(it))
      http.sendResponse(500, errorPage)
      return
    }
    val code = qs["code"] ?: run {
      logger.warn("No code found. Got: ${http.requestURI.query}")
      http.sendResponse(500, failedHtmlTemplate.replace("{error}", "no_code_found"))
      errorTracker(AuthException("Auth: No code found. Got: ${http.requestURI.query}"))
      return
    }
    logger.trace("Got code")
    val state = qs["state"]
    // If there is no state parameter, state is null, no stored challenge matches it, and the
    // unknown_state page is sent.
    val pkce = pkceChallenges.find { it.state == state }
    if (pkce == null) {
      logger.warn("Could not find corresponding challenge from the state: $state")
      http.sendResponse(500, failedHtmlTemplate.replace("{error}", "unknown_state"))
      errorTracker(
        AuthException(
          "Auth: no corresponding challenge found (looking for $state in ${
            pkceChallenges.joinToString {
              "$it"
            }
          })"
        )
      )
      return
    }
    logger.trace("Found related PKCE, exchanging code ... (state ${pkce.state})")
    // A failed exchange goes to sendError; tokens go on to verification, which sends its own
    // success or error page.
    exchangeCodeForTokens(pkce.verifier, code, port)
      .fold({
        sendError(http, "Error while exchanging code for tokens", "token-error", it)
      }, {
        logger.trace("After exchange, tokens received")
        parseTokens(it, http, updateUser)
      })
    // The exchange is closed after a response has been sent on every path, and the server is then
    // closed on a GlobalScope coroutine.
    logger.debug("Closing HTTP exchange...")
    http.close()
    GlobalScope.launch {
      logger.debug("Closing HTTP server...")
      httpServer.value.close()
    }
  }

  /**
   * Reads the kid from the ID token header, fetches that public key from the domain, verifies the
   * token and builds the user; a Left at any step sends an error page.
   */
  private fun parseTokens(
    tokens: Tokens,
    http: HttpExchange,
    updateUser: (AlrelinUser) -> Unit
  ) {
    JwtHelper.readKid(tokens.idToken)
      .fold({
        sendError(http, "Error looking for the kid", "kid-error", it)
      }, {
        JwtHelper.jwkPublicKey(config.domain, it)
          .flatMap { pk -> tokens.claims(pk).map { jws -> IdentityOrigin.OnlineIdentityOrigin(tokens, pk) to jws } }
          .map { (origin, jws) ->
            AlrelinUser.fromClaims(origin, jws).let {
              logger.debug("Token identified as: $it")
              updateUser(it)
            }
            // The success page is sent only after updateUser has returned.
            http.sendResponse(200, successHtmlTemplate)
          }.fold({ ex -> sendError(http, "Error with the claims", "claims-error", ex) }, {})
      })
  }

  /**
   * The browser sees the error code joined to the exception message, such as
   * "token-error-timeout", escaped for HTML.
   */
  private fun sendError(
    http: HttpExchange,
    logMessage: String,
    errorCode: String,
    ex: Throwable
  ) {
    logger.warn(logMessage, ex)
    http.sendResponse(500, failedHtmlTemplate.replace("{error}", escapeHtml("$errorCode-${ex.message}")))
    errorTracker(AuthException(ex))
  }

  /**
   * Escapes the five HTML-significant characters, so "<b>" becomes "&lt;b&gt;".
   */
  private fun escapeHtml(text: String): String {
    val sb = StringBuilder(text.length)
    for (c in text) {
      when (c) {
        '&' -> sb.append("&amp;")
        '<' -> sb.append("&lt;")
        '>' -> sb.append("&gt;")
        '"' -> sb.append("&quot;")
        '\'' -> sb.append("&#39;")
        else -> sb.append(c)
      }
    }
    return sb.toString()
  }

  private fun Tokens.claims(publicKey: PublicKey): Either<Throwable, Jws<Claims>> {
    return verifyJwts(config, this.idToken, publicKey)
  }

  private fun getAuthorizationUrl(challenge: String, state: String, port: Int): String {
    return """https://${this.config.domain}/authorize
      |?scope=openid+email+profile+offline_access
      |&response_type=code
      |&client_id=${this.config.clientId}
      |&code_challenge=${challenge}
      |&code_challenge_method=S256
      |&redirect_uri=${this.config.redirectUrl.replace("{PORT}", port.toString())}
      |&state=${state}
      |&cdkfg=${Logging.signature}
      |&cdkv=$appVersion
    """.trimMargin()
      .replace("\n", "")
  }

  fun getLogoutUrl(): String {
    return "https://${this.config.domain}/v2/logout?client_id=${this.config.clientId}"
  }

  // Parameter values (codes, verifiers, tokens) are masked so they never reach the logs
  private fun queryString(request: Request): String {
    return request.parameters.joinToString("&") { "${it.first}=***" }
  }

  private fun exchangeCodeForTokens(
    verifier: String,
    code: String,
    port: Int
  ): Either<Throwable, Tokens> {
    // redirect_uri is built with the same {PORT} replacement as in getAuthorizationUrl, so both
    // requests carry the same value.
    val pairs = listOf(
      "grant_type" to "authorization_code",
      "client_id" to this.config.clientId,
      "code_verifier" to verifier,
      "code" to code,
      "redirect_uri" to this.config.redirectUrl.replace("{PORT}", port.toString())
    )
    val request = "https://${this.config.domain}/oauth/token"
      .httpPost(pairs)
      .header("content-type", "application/x-www-form-urlencoded")
    logger.trace(queryString(request))
    val response =
      request.responseJson().third

    // Only the JSON keys or the error message are logged, never the token values.
    response.fold(
      { it.obj().keySet().toString() },
      { it.exception.message }
    ).also { logger.trace("Authorization from the Authorization Server: $it") }

    // response.get() throws on a failed request, and getString throws if a key is missing;
    // Either.catch turns both into a Left.
    return Either.catch {
      with(response.get().obj()) {
        val idToken = getString("id_token")
        val accessToken = getString("access_token")
        val refreshToken = getString("refresh_token")
        Tokens(AccessToken(accessToken), RefreshToken(refreshToken), IdToken(idToken))
      }
    }
  }

  /**
   * Only id_token and access_token are read from the response, so the result keeps the refresh
   * token that was passed in.
   */
  fun refreshTokens(
    refreshToken: RefreshToken,
  ): Either<Throwable, Tokens> {
    return Either.catch {
      val pairs = listOf(
        "grant_type" to "refresh_token",
        "client_id" to this.config.clientId,
        "refresh_token" to refreshToken.token,
        "cdkv" to appVersion
      )
      val request = "https://${this.config.domain}/oauth/token"
        .httpPost(pairs)
        .header("content-type", "application/x-www-form-urlencoded")
      logger.trace(queryString(request))
      val response =
        request.responseJson().third
      response.fold(
        { it.obj().keySet().toString() },
        { it.exception.message }
      ).also { logger.trace("Refresh response from the Authorization Server: $it") }

      with(response.get().obj()) {
        val idToken = getString("id_token")
        val accessToken = getString("access_token")
        Tokens(
          AccessToken(accessToken),
          refreshToken,
          IdToken(idToken)
        )
      }
    }
  }

  /**
   * The HTTP status is only logged, so any reply that arrives gives Right; only a thrown exception
   * gives Left.
   */
  fun dropRefreshToken(refreshToken: RefreshToken): Either<Throwable, Unit> {
    return Either.catch {
      val request = "https://${this.config.domain}/oauth/revoke"
        .httpPost()
        .jsonBody("""{ "client_id": "${config.clientId}", "token": "${refreshToken.token}"}""")
      request.responseJson().second.also {
        logger.debug("Revoke response from the Authorization Server: HTTP ${it.statusCode}")
      }
    }
  }

  /**
   * Reading httpServer.value here creates the server object if no login had created it yet.
   */
  override fun close() {
    httpServer.value.close()
  }

  companion object {
    fun verifyJwts(
      authConfig: AuthConfiguration,
      idToken: IdToken,
      key: PublicKey
    ): Either<Throwable, Jws<Claims>> {
      return Either.catch {
        Jwts.parserBuilder()
          .requireIssuer("https://${authConfig.domain}/")
          .setSigningKey(key)
          .build()
          .parseClaimsJws(idToken.token)
      }
    }


    /**
     * Expects standard Base64 of an X.509-encoded RSA public key; bad Base64 or a bad key spec
     * returns a Left.
     */
    fun publicKeyFromBase64(pkey: String): Either<Throwable, PublicKey> {
      return Either.catch {
        val kf = KeyFactory.getInstance("RSA")
        val pkeyAsBytes = Base64.getDecoder().decode(pkey)
        kf.generatePublic(X509EncodedKeySpec(pkeyAsBytes))
      }
    }
  }
}
