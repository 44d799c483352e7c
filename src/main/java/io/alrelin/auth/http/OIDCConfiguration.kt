/*
 * Immutable OpenID Connect login settings, including the redirect target and separate success and
 * failure URLs and templates.
 */
package io.alrelin.auth.http

data class OIDCConfiguration(
    val issuer: String,
    val clientId: String,
    val redirectUrl: String,
    val wellKnownPath: String,
    val loginSuccessUrl: String,
    val loginFailedUrl: String,
    val loginSuccessTemplate: String,
    val loginFailedTemplate: String
)
