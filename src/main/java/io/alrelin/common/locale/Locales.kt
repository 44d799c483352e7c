package io.alrelin.common.locale

import java.util.Locale

/**
 * Fixed locales, so stored values don't change with the machine's default locale.
 */
object Locales {
    val forLegacyPersistedValues: Locale = Locale.ENGLISH
}
