@file:JvmName("HttpHelperKt")

package io.alrelin.auth.http

import com.sun.net.httpserver.HttpExchange
import java.io.PrintWriter

fun HttpExchange.sendResponse(code: Int, body: String) {
  responseHeaders.add("Content-type", "text/html")
  sendResponseHeaders(code, 0)
  PrintWriter(responseBody).use {
    it.println(body)
    it.flush()
    it.close()
  }
}
