/*
 * Checks, with no network, the plan an AlrelinUser counts as and the message it shows, the lenient
 * parsing of plan and fallback names sent by the service, query-string splitting and the form of
 * the machine signature. Every user is built by one helper that varies only the plan, its end date
 * and the ID token's expiry. The helper gives each user an offline identity, so no tokens or
 * server are needed.
 */
package io.alrelin.auth

import io.alrelin.auth.http.HttpHelper
import io.alrelin.auth.sub.SubscriptionType
import io.alrelin.auth.sub.SubscriptionType.DEVELOPER
import io.alrelin.auth.sub.SubscriptionType.FREE
import io.alrelin.auth.sub.SubscriptionType.PROFESSIONAL
import io.alrelin.auth.sub.SubscriptionType.TRIALING
import io.alrelin.auth.user.AlrelinUser
import io.alrelin.auth.user.IdentityOrigin
import io.alrelin.auth.user.Logging
import io.alrelin.auth.user.SubscriptionFallbackReason
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RulesTest {
  private val today = LocalDate.now(ZoneOffset.UTC)

  /**
   * The token expiry defaults to an hour ahead, so only the second case of the first test sees an
   * expired token.
   */
  private fun user(type: SubscriptionType, expiry: LocalDate, tokenExpiry: Instant = Instant.now().plusSeconds(3600)) =
    AlrelinUser(
      "a@b.example", true, "Ann", type, null, expiry,
      Date(), Date.from(tokenExpiry), IdentityOrigin.OfflineIdentityOrigin("jws")
    )

  @Test
  fun `plan to consider`() {
    // An end date of yesterday drops a paid plan to FREE, while an end date of today still counts,
    // as the last assertion shows.
    assertEquals(FREE, user(PROFESSIONAL, today.minusDays(1)).subscriptionToConsider())
    // A plan that is still valid counts as FREE once the ID token has expired.
    assertEquals(FREE, user(PROFESSIONAL, today.plusDays(5), Instant.now().minusSeconds(5)).subscriptionToConsider())
    // DEVELOPER is treated as PROFESSIONAL.
    assertEquals(PROFESSIONAL, user(DEVELOPER, today.plusDays(5)).subscriptionToConsider())
    // FREE never expires, even with the earliest possible end date.
    assertFalse(user(FREE, LocalDate.MIN).subscriptionExpired())
    assertEquals(PROFESSIONAL, user(PROFESSIONAL, today).subscriptionToConsider())
  }

  @Test
  fun `subscription messages`() {
    assertEquals("Your Enterprise plan has expired", user(SubscriptionType.ENTERPRISE, today.minusDays(1)).subscriptionMessage)
    // An expired trial reads just Free, not an expired-plan message.
    assertEquals("Free", user(TRIALING, today.minusDays(1)).subscriptionMessage)
    val end = today.plusDays(3)
    assertEquals("On trial until $end", user(TRIALING, end).subscriptionMessage)
    val essential = user(PROFESSIONAL, end)
    // PROFESSIONAL is shown to the user under the name Essential.
    assertEquals("Essential plan", essential.subscriptionMessage)
    // An empty list places no restriction on the plan.
    assertTrue(essential.isOneOf(emptyList()))
    assertFalse(essential.isOneOf(listOf(SubscriptionType.ENTERPRISE)))
  }

  @Test
  fun `names from the service`() {
    // Plan names match regardless of case, and an unknown name maps to UNKNOWN instead of failing.
    assertEquals(PROFESSIONAL, SubscriptionType.fromUnsafe("proFessional"))
    assertEquals(SubscriptionType.UNKNOWN, SubscriptionType.fromUnsafe("gold"))
    // Fallback reasons arrive in kebab-case; unknown or missing ones give null.
    assertEquals(SubscriptionFallbackReason.TooManyActivations, SubscriptionFallbackReason.fromUnsafe("too-many-activations"))
    assertEquals(SubscriptionFallbackReason.MultipleTrials, SubscriptionFallbackReason.fromUnsafe("multiple-trials"))
    assertNull(SubscriptionFallbackReason.fromUnsafe("other"))
    assertNull(SubscriptionFallbackReason.fromUnsafe(null))
  }

  @Test
  fun `query string`() {
    // A key without = maps to null, and an empty query gives an empty map rather than one empty
    // key.
    assertEquals(mapOf("code" to "x1", "state" to "s", "flag" to null), HttpHelper.parseQueryString("code=x1&state=s&flag"))
    assertEquals(emptyMap<String, String?>(), HttpHelper.parseQueryString(""))
  }

  @Test
  fun `machine signature`() {
    // The expected form is v2: followed by two 64-digit lowercase hex parts joined by a dot; the
    // second argument shows the actual value when the check fails.
    assertTrue(Regex("v2:[0-9a-f]{64}\\.[0-9a-f]{64}").matches(Logging.signature), Logging.signature)
  }
}
