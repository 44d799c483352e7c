/*
 * Carries the domain, client id, redirect, logout, success and failure URLs.
 */
package io.alrelin.auth

data class AuthConfiguration internal constructor(
    val domain: String,
    val clientId: String,
    val redirectUrl: String,
    val allowedLogoutUrl: String,
    val onSuccessUrl: String,
    val onFailureUrl: String,
)
