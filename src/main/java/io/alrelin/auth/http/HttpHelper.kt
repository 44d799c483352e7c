package io.alrelin.auth.http

import com.sun.net.httpserver.HttpExchange
import java.io.PrintWriter

object HttpHelper {
  fun parseQueryString(query: String): Map<String, String?> {
    if (query.isEmpty()) {
      return emptyMap()
    }
    return query.split("&").map {
      val kv = it.split("=")
      val k = kv[0]
      // A parameter without "=" maps to null
      val v = if (kv.size > 1) kv[1] else null
      k to v
    }.toMap()
  }
}

fun HttpExchange.sendResponse(code: Int, body: String) {
  responseHeaders.add("Content-type", "text/html")
  sendResponseHeaders(code, 0)
  PrintWriter(responseBody).use {
    it.println(body)
    it.flush()
    it.close()
  }
}
