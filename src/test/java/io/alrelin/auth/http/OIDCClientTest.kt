/*
 * Tests OIDCClient against an in-process AuthServerStub: each test builds a client from the shared
 * configuration, takes its login URL, drives a sign-in or a raw callback request, and checks the
 * returned page and what reaches the token callback or error handler. The stub sits in the
 * companion, so all tests share one server, closed once after they finish.
 */
package io.alrelin.auth.http

import com.nimbusds.openid.connect.sdk.OIDCTokenResponse
import io.alrelin.auth.AuthException
import io.alrelin.auth.stub.AuthServerStub
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OIDCClientTest {
  companion object {
    private val stub = AuthServerStub()

    @AfterAll
    @JvmStatic
    fun stop() = stub.close()
  }

  private val config = OIDCConfiguration(
    issuer = "https://${stub.domain}/",
    clientId = "desktop",
    redirectUrl = "http://localhost:{PORT}/callback",
    wellKnownPath = ".well-known/openid-configuration",
    loginSuccessUrl = "https://alrelin.example/welcome",
    loginFailedUrl = "https://alrelin.example/retry",
    loginSuccessTemplate = "/successful_login.html",
    loginFailedTemplate = "/failed_login.html"
  )

  @Test
  fun `sign in`() {
    val tokens = CompletableFuture<OIDCTokenResponse>()
    val page = signIn(OIDCClient(config) { throw it }.loginUrl { tokens.complete(it) }, "olga@b.example", "Olga")
    assertEquals(200, page.statusCode())
    assertTrue(page.body().contains("https://alrelin.example/welcome"))
    // get waits at most 10 seconds for the token callback to complete, so a callback that never
    // fires fails the test.
    val idToken = tokens.get(10, SECONDS).oidcTokens.idToken
    assertEquals("olga@b.example", idToken.jwtClaimsSet.getStringClaim("email"))
  }

  @Test
  fun `callback errors`() {
    val tracked = LinkedBlockingQueue<Throwable>()
    // Errors go into a blocking queue, so poll can wait up to 5 seconds for one that is reported
    // after the page returns.
    val loginUrl = OIDCClient(config) { tracked += it }.loginUrl { }
    // The state value doesn't match this login's, so the callback should answer 500 with an
    // invalid-state page.
    val page = get("${callbackOf(loginUrl)}?code=abc&state=unknown")
    assertEquals(500, page.statusCode())
    assertTrue(page.body().contains("invalid-state"))
    assertTrue(tracked.poll(5, SECONDS) is AuthException)

    // The provider's ID token carries another nonce than the one this login sent.
    val badToken = signIn(loginUrl.replace(Regex("nonce=[^&]+"), "nonce=other"), "olga@b.example", "Olga")
    assertEquals(500, badToken.statusCode())
    assertTrue(badToken.body().contains("invalid-id-token"))
    assertTrue(tracked.poll(5, SECONDS) is AuthException)
  }
}
