/*
 * Builds a user from JWT claims and works out which plan actually applies and which messages to
 * show for it. fromClaims reads standard claims and namespaced custom ones. subscriptionToConsider
 * drops to FREE once the token or subscription has expired, and treats DEVELOPER as PROFESSIONAL.
 * The message properties are fixed when the object is built, so they use the clock at that moment.
 * The methods check the current time again on every call.
 */
package io.alrelin.auth.user

import io.alrelin.auth.sub.SubscriptionType
import io.alrelin.auth.sub.SubscriptionType.DEVELOPER
import io.alrelin.auth.sub.SubscriptionType.FREE
import io.alrelin.auth.sub.SubscriptionType.PROFESSIONAL
import io.alrelin.auth.sub.SubscriptionType.TRIALING
import io.jsonwebtoken.Claims
import io.jsonwebtoken.Jws
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

data class AlrelinUser(
    val email: String,
    val emailVerified: Boolean,
    val username: String,
    val originalSubscriptionType: SubscriptionType,
    val fallback: SubscriptionFallbackReason?,
    val subscriptionExpiry: LocalDate,
    private val tokenIssueAt: Date,
    val tokenExpirationDate: Date,
    val identityOrigin: IdentityOrigin
) {
    val wasTrial: Boolean = originalSubscriptionType == TRIALING
    /**
     * True only if the original type is TRIALING and, at construction, neither the token nor the
     * subscription had expired.
     */
    private val inTrial: Boolean = subscriptionToConsider() == TRIALING

    private val expirationMessage =
        when {
            wasTrial -> "Free"
            // An expired DEVELOPER plan is reported under the Professional label, because
            // DEVELOPER counts as PROFESSIONAL elsewhere.
            originalSubscriptionType == DEVELOPER -> "Your ${SubscriptionType.PROFESSIONAL.label} plan has expired"
            else -> "Your ${originalSubscriptionType.label} plan has expired"
        }
    private val trialMessage = "On trial until ${subscriptionExpiry.format(dateFormatter)}"
    private val currentPlanMessage = "${subscriptionToConsider().printLabel()} plan"

    val welcomeMessage = "Hello, ${username}!"
    val subscriptionMessage =
        when {
            // Expiry is checked before trial, so an expired trial shows "Free" and not its trial
            // end date.
            subscriptionExpired() -> expirationMessage
            inTrial -> trialMessage
            else -> currentPlanMessage
        }

    /**
     * An empty list admits any user; otherwise the effective plan, not the original type, must
     * appear in the list.
     */
    fun isOneOf(types: List<SubscriptionType>) = types.isEmpty() || types.contains(subscriptionToConsider())

    fun tokenExpired() = tokenExpirationDate.before(Date.from(Instant.now()))

    fun isOnline() = identityOrigin is IdentityOrigin.OnlineIdentityOrigin

    fun isOffline() = identityOrigin is IdentityOrigin.OfflineIdentityOrigin

    /**
     * FREE never expires. The expiry date is compared with today's UTC date, so a plan that
     * expires today still counts as valid.
     */
    fun subscriptionExpired(): Boolean =
        originalSubscriptionType != SubscriptionType.FREE
                && subscriptionExpiry < LocalDate.now(ZoneOffset.UTC)

    fun subscriptionToConsider(): SubscriptionType =
        when {
            // Expiry is checked first. For example, a DEVELOPER whose token has lapsed counts as
            // FREE, not PROFESSIONAL.
            tokenExpired() || subscriptionExpired() -> FREE
            originalSubscriptionType == DEVELOPER -> PROFESSIONAL
            else -> originalSubscriptionType
        }

    override fun toString(): String {
        return "AlrelinUser(email='$email', originalSubscriptionType=$originalSubscriptionType, " +
                "subscriptionExpiry=$subscriptionExpiry, tokenExpirationDate=$tokenExpirationDate)"
    }

    fun isAwesomeDev(): Boolean = email.endsWith("@vendor.example")

    companion object {
        // email falls back to subscription_email and throws if both are absent. email_verified
        // defaults to true. A missing subscription_type gives FREE, and an unrecognised one gives
        // UNKNOWN.
        fun fromClaims(identityOrigin: IdentityOrigin, claims: Jws<Claims>) = AlrelinUser(
            email = claims.body["email"]?.toString() ?: checkNotNull(claims.ourClaim("subscription_email")),
            emailVerified = claims.body["email_verified"]?.toString()?.toBoolean() ?: true,
            username = claims.body["name"].toString(),
            originalSubscriptionType = claims.ourClaim("subscription_type")?.let { SubscriptionType.fromUnsafe(it) } ?: FREE,
            fallback = SubscriptionFallbackReason.fromUnsafe(claims.ourClaim("subscription_fallback_reason")),

            subscriptionExpiry = claims.ourClaim("subscription_expiry")?.let {
                // A missing or empty expiry becomes LocalDate.MIN, so any non-FREE plan without a
                // date counts as expired.
                if (it.isNotEmpty()) LocalDate.parse(it) else LocalDate.MIN
            } ?: LocalDate.MIN,
            tokenIssueAt = claims.body.issuedAt,
            tokenExpirationDate = claims.body.expiration,
            identityOrigin = identityOrigin
        )

        private const val ns = "https://alrelin.io/"

        // Custom claims live under keys prefixed with ns; an absent claim yields null.
        private fun Jws<Claims>.ourClaim(c: String): String? = this.body[ns + c]?.toString()

        private val dateFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd")
                .withLocale(Locale.ENGLISH)
                .withZone(ZoneId.systemDefault())
    }

}
