/*
 * Runs an OpenID Connect authorization-code login with PKCE through a local loopback server.
 * loginUrl fetches provider metadata, starts the server and stores each pending request under its
 * state value; the browser's redirect then reaches handleRedirect, which removes that entry,
 * exchanges the code for tokens, validates the ID token and renders an HTML page. Detected
 * failures render the failure page, go to the error tracker and are thrown.
 */
package io.alrelin.auth.http

import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.proc.BadJOSEException
import com.nimbusds.jwt.JWT
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant
import com.nimbusds.oauth2.sdk.ErrorObject
import com.nimbusds.oauth2.sdk.ResponseType
import com.nimbusds.oauth2.sdk.Scope
import com.nimbusds.oauth2.sdk.TokenErrorResponse
import com.nimbusds.oauth2.sdk.TokenRequest
import com.nimbusds.oauth2.sdk.id.ClientID
import com.nimbusds.oauth2.sdk.id.State
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier
import com.nimbusds.openid.connect.sdk.AuthenticationErrorResponse
import com.nimbusds.openid.connect.sdk.AuthenticationRequest
import com.nimbusds.openid.connect.sdk.AuthenticationResponseParser
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse
import com.nimbusds.openid.connect.sdk.Nonce
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata
import com.nimbusds.openid.connect.sdk.validators.IDTokenValidator
import com.sun.net.httpserver.HttpExchange
import io.alrelin.auth.AuthException
import org.slf4j.LoggerFactory
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

class OIDCClient(private val config: OIDCConfiguration, private val errorTracker: (Throwable) -> Unit) {
  private val clientId = ClientID(config.clientId)

  /**
   * Read from the classpath once at construction; only {success-url} is filled in here.
   */
  private val successHtmlTemplate: String =
    javaClass.getResource(config.loginSuccessTemplate).readBytes().toString(Charsets.UTF_8)
      .replace("{success-url}", config.loginSuccessUrl)

  /**
   * {error} stays in the template and is filled per failure by sendErrorAndThrow.
   */
  private val failedHtmlTemplate: String =
    javaClass.getResource(config.loginFailedTemplate).readBytes().toString(Charsets.UTF_8)
      .replace("{failure-url}", config.loginFailedUrl)

  /**
   * Lazy, so no server object exists until a login URL is first requested.
   */
  private val httpServer: LocalAuthHttpServer by lazy {
    LocalAuthHttpServer()
  }

  /**
   * Lets the redirect find the request and PKCE verifier that produced it.
   */
  private val requests = ConcurrentHashMap<String, Pair<AuthenticationRequest, CodeVerifier>>()

  private val logger = LoggerFactory.getLogger(javaClass)

  fun loginUrl(onLoginSuccess: (OIDCTokenResponse) -> Unit): String {
    val (_, _, providerInfoResponse) = (config.issuer + config.wellKnownPath).httpGet().responseJson()

    val provider = OIDCProviderMetadata.parse(providerInfoResponse.get().content)

    // Only the first call's handler is installed, so later logins go through the provider metadata
    // and callback captured on that call.
    val port = httpServer.startHttpServerIfNotUpYet { http, _ ->
      handleRedirect(http, provider, onLoginSuccess)
    }

    val state = State()
    val codeVerifier = CodeVerifier()
    val nonce = Nonce()
    val scope = Scope("openid")
    // {PORT} in the configured redirect URL becomes the bound port, so the provider sends the
    // browser back to this server.
    val request = AuthenticationRequest.Builder(
      ResponseType.CODE,
      scope,
      clientId,
      URI(config.redirectUrl.replace("{PORT}", port.toString()))
    ).endpointURI(provider.authorizationEndpointURI)
      .codeChallenge(codeVerifier, CodeChallengeMethod.S256)
      .state(state)
      .nonce(nonce)
      .build()

    // Must be stored before the URL reaches the browser, or the redirect fails with invalid-state.
    requests[state.value] = Pair(request, codeVerifier)

    return request.toURI().toString()
  }

  internal fun handleRedirect(
    http: HttpExchange,
    provider: OIDCProviderMetadata,
    onLoginSuccess: (OIDCTokenResponse) -> Unit
  ) {
    val response = AuthenticationResponseParser.parse(http.requestURI)
    if (response is AuthenticationErrorResponse) {
      sendErrorAndThrow(http,"Authentication Error: {}", response.errorObject)
    }

    val successResponse = response as AuthenticationSuccessResponse
    val state = successResponse.state

    // Removal makes each state usable once; an unknown or replayed state fails with invalid-state.
    val (authRequest, codeVerifier) = requests.remove(state.value) ?:
      sendErrorAndThrow(http,"Error getting the OAuth2 tokens: {}", ErrorObject("invalid-state"))

    val code = successResponse.authorizationCode
    val tokenRequest = TokenRequest(
      provider.tokenEndpointURI,
      clientId,
      AuthorizationCodeGrant(code, authRequest.redirectionURI, codeVerifier)
    )

    // The grant carries the PKCE verifier, which the provider checks against the S256 challenge
    // sent in the login URL.
    val tokenResponse = OIDCTokenResponseParser.parse(tokenRequest.toHTTPRequest().send())

    if (tokenResponse is TokenErrorResponse) {
      sendErrorAndThrow(http,"Error getting the OAuth2 tokens: {}", tokenResponse.errorObject)
    }

    try {
      val oidcTokens = (tokenResponse as OIDCTokenResponse)
      verifyIdToken(provider, oidcTokens.oidcTokens.idToken, authRequest.nonce)
    } catch (ex: JOSEException) {
      sendErrorAndThrow(http,"Invalid Id Token: {}", ErrorObject("invalid-id-token", ex.message))
    } catch (ex: BadJOSEException) {
      sendErrorAndThrow(http,"Invalid Id Token: {}", ErrorObject("invalid-id-token", ex.message))
    }

    http.sendResponse(200, successHtmlTemplate)

    // The server is shared by all pending logins, so it stops only when none remain.
    if (requests.isEmpty()) {
      httpServer.close()
    }

    // Runs after the page is sent, so a slow callback does not hold up the browser.
    onLoginSuccess(tokenResponse as OIDCTokenResponse)
  }

  /**
   * Checks the RS256 signature against the provider's JWK set, plus issuer, client audience and
   * the nonce from the original request.
   */
  private fun verifyIdToken(provider: OIDCProviderMetadata, idToken: JWT, nonce: Nonce): IDTokenClaimsSet {
    val validator = IDTokenValidator(provider.issuer,
      clientId,
      JWSAlgorithm.RS256,
      provider.jwkSetURI.toURL())
    return validator.validate(idToken, nonce)

  }

  /**
   * Returning Nothing lets callers use it after ?: and skip casts on the success path.
   */
  private fun sendErrorAndThrow(http: HttpExchange, logMessage: String, errorObject: ErrorObject): Nothing {
    logger.warn(logMessage, errorObject)
    http.sendResponse(500, failedHtmlTemplate.replace("{error}", "${errorObject.code}-${errorObject.description}"))
    if (requests.isEmpty()) {
      httpServer.close()
    }
    val exception = AuthException(errorObject.description ?: errorObject.code)
    errorTracker(exception)
    throw exception
  }
}
