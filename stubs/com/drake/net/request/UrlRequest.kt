// Stand-in for the HTTP library the app calls (package com.drake.net): a small working replacement
// written from the members this app calls.
package com.drake.net.request

import okhttp3.HttpUrl
import okhttp3.Request

/** A request without a body; [param] adds query parameters. */
open class UrlRequest : BaseRequest() {
  private val params = mutableListOf<Pair<String, String?>>()

  /** Adds the query parameter [name]=[value] (a null value adds the bare name). */
  fun param(name: String, value: Any?) {
    params.add(name to value?.toString())
  }

  override fun httpUrl(): HttpUrl = super.httpUrl().newBuilder().apply {
    params.forEach { (name, value) -> addQueryParameter(name, value) }
  }.build()

  override fun buildRequest(): Request {
    tagForConverter()
    return okHttpRequest.url(httpUrl()).method(method.name, null).build()
  }
}
