/*
 * Runs a loopback-only HTTP server on the first free port from 8085 upward and passes every
 * request, on any path, to a caller-supplied handler along with that port. The server is created
 * once and reused by later start calls; close stops it and clears the reference, so the next start
 * call binds a fresh server.
 */
package io.alrelin.auth.http

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.slf4j.LoggerFactory
import java.net.InetAddress
import java.net.InetSocketAddress

class LocalAuthHttpServer: AutoCloseable {
  private val logger = LoggerFactory.getLogger(javaClass)

  private var server: HttpServer? = null
  private var port: Int? = null

  fun startHttpServerIfNotUpYet(process: (HttpExchange, Int) -> Unit): Int {
    logger.debug("Current HTTP server: ${server?.address}")
    if (server == null) {
      port = LocalPortFinder.nextFreePort(8085).also {
        logger.debug("Starting HTTP server on available port: $it")
        server =
          HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), it), 0).apply {
            createContext("/") { http ->
              logger.debug("Received: ${http.requestURI.path}")
              process(http, it)
            }
            start()
          }
      }
    }
    // If the server was already running, the port chosen at its first start is returned and the
    // new handler is ignored.
    return port!!
  }

  private fun closeHttpServer() {
    logger.debug("Shutting down HTTP server")
    server?.stop(1)
  }

  override fun close() {
    closeHttpServer()
    server = null
  }
}
