/*
 * Builds a machine fingerprint from the current user or host name and hardware identifiers,
 * hashing each part with SHA-256 as hex. The signature reads userOrHostname, which in turn reads
 * osName, and both lazy values are computed once on first use.
 */
package io.alrelin.auth.user

import arrow.core.nonFatalOrThrow
import java.security.MessageDigest
import org.apache.commons.codec.binary.Hex
import org.slf4j.LoggerFactory
import oshi.SystemInfo

object Logging {
    internal val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Null when reading the property fails non-fatally; fatal errors are rethrown.
     */
    internal val osName: String? = try {
        System.getProperty("os.name")
    } catch (t: Throwable) {
        t.nonFatalOrThrow()
        null
    }

    internal val userOrHostname by lazy {
        // A null osName takes the non-Windows branch.
        if (osName?.startsWith("Windows") == true) {
            System.getenv("USERNAME")
                ?: System.getenv("USERPROFILE")
                ?: System.getenv("HOMEPATH")
                ?: System.getenv("COMPUTERNAME")
        } else {
            System.getenv("USER")
                ?: System.getenv("HOME")
                ?: System.getenv("HOSTNAME")
        }
    }

    private const val SIGNATURE_VERSION = "v2"

    // Machine fingerprint: hashed user/host name plus hashed hardware details.
    val signature by lazy {
        val hwInfo = try {
            val si = SystemInfo()
            val hal = si.hardware
            val sn = hal.computerSystem.baseboard.serialNumber
            val p = hal.processor.processorIdentifier.processorID
            val processors = hal.processor.logicalProcessorCount
            "$sn-$p-$processors"
        } catch (ex: Throwable) {
            // Any hardware lookup failure yields a fixed placeholder, so a signature is still
            // produced.
            logger.warn("Error during signature: ${ex.message}")
            "no-host-info"
        }

        // When no variable is set, the empty string is hashed.
        val userInfo = userOrHostname ?: ""

        "$SIGNATURE_VERSION:${hash(userInfo)}.${hash((hwInfo))}"
    }

    internal fun hash(s: String): String =
        Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))
}
