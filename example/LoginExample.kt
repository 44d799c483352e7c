/*
 * Example: signs a user in through the sign-in service (by default the stand-in from stubs/ on
 * localhost:8443), refreshes and revokes the tokens and makes an offline activation code.
 */
package io.alrelin.auth.example

import io.alrelin.auth.AuthConfiguration
import io.alrelin.auth.http.AuthClient
import io.alrelin.auth.offline.OfflineAuthClient
import io.alrelin.auth.user.AlrelinUser
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.concurrent.CompletableFuture

fun main(args: Array<String>) {
  val domain = args.firstOrNull() ?: "localhost:8443"
  val config = AuthConfiguration(
    domain = domain,
    clientId = "desktop-example",
    redirectUrl = "http://localhost:{PORT}/callback",
    allowedLogoutUrl = "https://alrelin.example/",
    onSuccessUrl = "https://alrelin.example/welcome",
    onFailureUrl = "https://alrelin.example/retry"
  )
  // Completed from the client's login callback; get() below blocks the main thread with no timeout
  // until a sign-in succeeds.
  val signedIn = CompletableFuture<AlrelinUser>()
  // use closes the client when the block ends, even after an exception; errors the client reports
  // are only printed here.
  AuthClient("example", config) { it.printStackTrace() }.use { client ->
    println("Open this URL in a browser and sign in:")
    println(client.getLoginScreenUrl { signedIn.complete(it) })
    val user = signedIn.get()
    println(user.welcomeMessage)
    println(user.subscriptionMessage)

    // The !! assumes an online identity, which the tests find on every user coming from the login
    // callback.
    val refreshToken = user.identityOrigin.ifOnline()!!.tokens.refreshToken
    // fold takes the failure branch first, then the success branch.
    println("Refresh: " + client.refreshTokens(refreshToken).fold({ "failed: ${it.message}" }, { "new ID token received" }))
    println("Revoke: " + client.dropRefreshToken(refreshToken).fold({ "failed: ${it.message}" }, { "done" }))
    println("Sign-out URL: ${client.getLogoutUrl()}")

    // Independent of the session above: per OfflineAuthClientTest the code is signed locally and
    // expires one month after the given UTC time.
    val code = OfflineAuthClient().generateOfflineAlrelinCode(user.email, LocalDateTime.now(ZoneOffset.UTC))
    println("Offline activation code: " + code.fold({ "failed: ${it.message}" }, { it }))
  }
}
