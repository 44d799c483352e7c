/*
 * Gives an ID token string its own type, unboxed where possible.
 */
package io.alrelin.auth.flow

@JvmInline
value class IdToken(val token: String)
