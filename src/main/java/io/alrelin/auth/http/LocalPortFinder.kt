/*
 * Finds a free port by probing upward from a start value until a ServerSocket can bind and close
 * on it.
 */
package io.alrelin.auth.http

import java.io.IOException
import java.net.ServerSocket

object LocalPortFinder {
  fun nextFreePort(from: Int): Int {
    var port = from
    while (!isLocalPortFree(port)) {
      port += 1
    }
    return port
  }

  private fun isLocalPortFree(port: Int): Boolean {
    return try {
      ServerSocket(port).close()
      true
    } catch (e: IOException) {
      false
    }
  }
}
