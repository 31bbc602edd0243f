// Stand-in for the HTTP library the app calls (package com.drake.net): a small working replacement
// written from the members this app calls.
package com.drake.net.request

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** A request that may carry a body. */
open class BodyRequest : BaseRequest() {
  /** The body sent; POST sends an empty one when none is set. */
  var body: RequestBody? = null
    @JvmName("body") set

  fun setBody(body: RequestBody?) {
    this.body = body
  }

  /** Sets the body to a JSON object of [body]'s pairs (values: null, String, Number, Boolean, JsonElement). */
  fun json(vararg body: Pair<String, Any?>) {
    val json = JsonObject(body.associate { (name, value) -> name to toJsonElement(value) })
    this.body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
  }

  private fun toJsonElement(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    else -> throw IllegalArgumentException("Cannot write a ${value::class.java.name} as JSON")
  }

  override fun buildRequest(): Request {
    tagForConverter()
    val body = body ?: if (method == Method.POST) ByteArray(0).toRequestBody() else null
    return okHttpRequest.url(httpUrl()).method(method.name, body).build()
  }
}
