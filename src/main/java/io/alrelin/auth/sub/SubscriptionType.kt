/*
 * Defines subscription tiers with display labels and turns raw strings into a tier, falling back
 * to UNKNOWN.
 */
package io.alrelin.auth.sub

import java.util.Locale

enum class SubscriptionType(val label: String) {
    UNKNOWN("Unknown"),
    FREE("Free"),
    DEVELOPER("Developer"),
    PROFESSIONAL("Professional"),
    ENTERPRISE("Enterprise"),
    TRIALING("Trialing");

    fun printLabel() = when(this) {
        PROFESSIONAL -> "Essential"
        else -> label
    }

    companion object {
        /**
         * Matching ignores case, because the input is uppercased with an English locale; any name
         * with no matching constant yields UNKNOWN.
         */
        fun fromUnsafe(s: String): SubscriptionType = try {
            valueOf(s.uppercase(Locale.ENGLISH))
        } catch (e: Exception) {
            UNKNOWN
        }
    }
}
