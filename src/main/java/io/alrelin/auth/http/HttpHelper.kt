package io.alrelin.auth.http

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
