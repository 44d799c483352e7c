/*
 * Gives a refresh token string its own type, unboxed where possible.
 */
package io.alrelin.auth.flow

@JvmInline
value class RefreshToken(val token: String)
