package io.alrelin.auth.http

import io.alrelin.auth.AuthConfiguration
import io.alrelin.auth.AuthException
import io.alrelin.auth.flow.RefreshToken
import io.alrelin.auth.stub.AuthServerStub
import io.alrelin.auth.sub.SubscriptionType
import io.alrelin.auth.user.AlrelinUser
import io.alrelin.auth.user.IdentityOrigin
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ConnectException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Redirects are not followed, so signIn can check the 302 itself and send the second request by
 * hand; HTTPS uses the JVM's default trust settings.
 */
private val browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()

internal fun get(url: String): HttpResponse<String> =
  browser.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())

/** The browser's part: the sign-in form sent with an e-mail and name, then the redirect to the callback. */
internal fun signIn(loginUrl: String, email: String, name: String): HttpResponse<String> {
  val redirect = get("$loginUrl&email=$email&name=$name")
  assertEquals(302, redirect.statusCode())
  // This request reaches the client's callback server, which exchanges the code before answering,
  // since token errors show up in its page.
  return get(redirect.headers().firstValue("Location").get())
}

/** The local callback server's address, read from the redirect_uri of a login URL. */
internal fun callbackOf(loginUrl: String): String =
  Regex("redirect_uri=([^&]+)").find(URLDecoder.decode(loginUrl, Charsets.UTF_8))!!.groupValues[1]

class AuthClientTest {
  companion object {
    /**
     * Shared by the whole class; its default port argument of 0 lets the OS pick a free port.
     */
    private val stub = AuthServerStub()

    @AfterAll
    @JvmStatic
    fun stop() = stub.close()
  }

  /**
   * Positional, in the order the example names them: domain, client id, redirect URL, logout URL,
   * success URL and failure URL.
   */
  private val config = AuthConfiguration(
    stub.domain, "desktop", "http://localhost:{PORT}/callback",
    "https://alrelin.example/bye", "https://alrelin.example/welcome", "https://alrelin.example/retry"
  )

  /**
   * Waits at most 10 seconds for the login callback; get throws a TimeoutException if the callback
   * never runs.
   */
  private fun signedIn(client: AuthClient, email: String): Pair<AlrelinUser, HttpResponse<String>> {
    val user = CompletableFuture<AlrelinUser>()
    val page = signIn(client.getLoginScreenUrl { user.complete(it) }, email, "Pat")
    return user.get(10, SECONDS) to page
  }

  @Test
  fun `sign in`() {
    stub.setPlan("pro@b.example", "PROFESSIONAL", "2999-01-01")
    AuthClient("1.0", config, { throw it }).use { client ->
      val log = ByteArrayOutputStream()
      val err = System.err
      // System.err is swapped before signing in and restored in finally, so the client's trace
      // output is captured even when signing in fails.
      System.setErr(PrintStream(log, true))
      val (user, page) = try { signedIn(client, "pro@b.example") } finally { System.setErr(err) }
      // AuthClient logs at trace level here: no token or PKCE verifier value may reach the log.
      assertTrue(log.toString().contains("After exchange"))
      // Any verifier= in the log must be followed by *, that is, masked.
      assertFalse(Regex("verifier=[^*]").containsMatchIn(log.toString()))
      val tokens = user.identityOrigin.ifOnline()!!.tokens
      listOf(tokens.accessToken.token, tokens.refreshToken.token, tokens.idToken.token)
        .forEach { assertFalse(log.toString().contains(it)) }
      assertEquals(200, page.statusCode())
      assertTrue(page.body().contains("https://alrelin.example/welcome"))
      assertEquals("pro@b.example", user.email)
      assertEquals("Hello, Pat!", user.welcomeMessage)
      assertEquals(SubscriptionType.PROFESSIONAL, user.subscriptionToConsider())
      assertEquals("Essential plan", user.subscriptionMessage)
      assertTrue(user.identityOrigin is IdentityOrigin.OnlineIdentityOrigin)
      // The logout URL carries only the v2/logout path and the client id, not the configured
      // logout URL.
      assertEquals("https://${stub.domain}/v2/logout?client_id=desktop", client.getLogoutUrl())
    }
  }

  @Test
  fun `callback errors`() {
    val tracked = LinkedBlockingQueue<Throwable>()
    // Errors go to a queue, so the test can wait for each one with a timeout instead of failing on
    // the callback server's thread.
    AuthClient("1.0", config, { tracked += it }).use { client ->
      val loginUrl = client.getLoginScreenUrl { }
      val callback = callbackOf(loginUrl)
      val state = Regex("state=([^&]+)").find(loginUrl)!!.groupValues[1]
      // Every error case answers HTTP 500; the helper returns the body for the message checks.
      fun page(query: String) = get("$callback?$query").also { assertEquals(500, it.statusCode()) }.body()

      // The callback server listens on loopback only.
      NetworkInterface.networkInterfaces().toList().flatMap { it.inetAddresses().toList() }
        .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
        ?.let { assertThrows(ConnectException::class.java) { Socket(it, URI(callback).port).close() } }

      // An access_denied whose description is Too many logins is shown as the code
      // too_many_logins.
      assertTrue(page("error=access_denied&error_description=Too%20many%20logins").contains("too_many_logins"))
      val markup = page("error=%3Cb%3Ebad%3C/b%3E")
      // The error text is HTML-escaped into the page, not echoed as markup.
      assertTrue(markup.contains("&lt;b&gt;bad&lt;/b&gt;") && !markup.contains("<b>bad"))
      // Errors sent back by the provider are only shown on the page and reach no handler; the
      // queue fills only from the cases below.
      assertTrue(tracked.isEmpty())

      // The right state without a code is refused too.
      assertTrue(page("state=$state").contains("no_code_found"))
      assertTrue(tracked.poll(5, SECONDS) is AuthException)
      assertTrue(page("code=abc&state=unknown").contains("unknown_state"))
      assertTrue(tracked.poll(5, SECONDS) is AuthException)
      assertTrue(page("code=abc&state=$state").contains("token-error"))
      assertTrue(tracked.poll(5, SECONDS) is AuthException)
    }
  }

  @Test
  fun `tokens after sign-in`() {
    AuthClient("1.0", config, { throw it }).use { client ->
      val user = signedIn(client, "pat@b.example").first
      // No setPlan call for this e-mail, so the ID token has no plan claims and the user counts as
      // FREE.
      assertEquals(SubscriptionType.FREE, user.subscriptionToConsider())
      val tokens = user.identityOrigin.ifOnline()!!.tokens

      val refreshed = client.refreshTokens(tokens.refreshToken).getOrNull()!!
      assertEquals(tokens.refreshToken, refreshed.refreshToken)
      assertNotEquals(tokens.accessToken, refreshed.accessToken)

      val key = AuthClient.publicKeyFromBase64(Base64.getEncoder().encodeToString(stub.publicKey.encoded)).getOrNull()!!
      val claims = AuthClient.verifyJwts(config, refreshed.idToken, key).getOrNull()!!
      assertEquals("pat@b.example", claims.body["email"])
      assertTrue(AuthClient.verifyJwts(config.copy(domain = "other.example"), refreshed.idToken, key).isLeft())
      assertTrue(AuthClient.publicKeyFromBase64("not base64!").isLeft())

      assertTrue(client.dropRefreshToken(tokens.refreshToken).isRight())
      assertTrue(client.refreshTokens(tokens.refreshToken).isLeft())
      assertTrue(client.refreshTokens(RefreshToken("unknown")).isLeft())
    }
  }
}
