/*
 * Maps string reason codes to fallback reasons with display labels; fromUnsafe returns null for
 * null or any unrecognized code instead of throwing.
 */
package io.alrelin.auth.user

enum class SubscriptionFallbackReason(val label: String) {
    TooManyActivations("Too many machines"),
    MultipleTrials("Too many trials");
    companion object {
        fun fromUnsafe(s: String?): SubscriptionFallbackReason? {
            return if (s == "too-many-activations") {
                TooManyActivations
            } else if (s == "multiple-trials") {
                MultipleTrials
            } else {
                null
            }
        }
    }
}
