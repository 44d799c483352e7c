/*
 * Parses URL query strings into decoded name-to-value maps and writes text/html responses onto an
 * HttpExchange.
 */
package io.alrelin.auth.http

import com.sun.net.httpserver.HttpExchange
import java.io.PrintWriter
import java.net.URLDecoder

object HttpHelper {
  fun parseQueryString(query: String): Map<String, String?> {
    if (query.isEmpty()) {
      return emptyMap()
    }
    // Example: "a=1&b" yields {a=1, b=null}; a repeated name keeps its last value because toMap
    // overwrites earlier pairs.
    return query.split("&").map {
      val kv = it.split("=")
      val k = URLDecoder.decode(kv[0], Charsets.UTF_8)
      // A parameter without "=" maps to null
      val v = if (kv.size > 1) URLDecoder.decode(kv[1], Charsets.UTF_8) else null
      k to v
    }.toMap()
  }
}

fun HttpExchange.sendResponse(code: Int, body: String) {
  responseHeaders.add("Content-type", "text/html")
  // Length 0 makes the exchange send the body chunked, so its size need not be known in advance.
  sendResponseHeaders(code, 0)
  PrintWriter(responseBody).use {
    it.println(body)
    it.flush()
    it.close()
  }
}
