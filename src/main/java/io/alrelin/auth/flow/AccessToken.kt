/*
 * Gives an access token string its own type, unboxed where possible.
 */
package io.alrelin.auth.flow

@JvmInline
value class AccessToken(val token: String)
