/*
 * Auth error, constructible only inside this module, from message or cause.
 */
package io.alrelin.auth

class AuthException : Exception {
    internal constructor(msg: String) : super(msg)
    internal constructor(e: Throwable) : super(e)
}
