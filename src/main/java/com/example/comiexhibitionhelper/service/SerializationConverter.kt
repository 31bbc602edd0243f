/*
 * The converter rejects HTTP error statuses before anything else, then lets the library's default
 * NetConverter try. Only when that fails with ConvertException on a 2xx response does it parse the
 * body as JSON, check the "code" field and decode with a serializer built from the request's
 * KType.
 */
package com.example.comiexhibitionhelper.service

import com.drake.net.convert.NetConverter
import com.drake.net.exception.ConvertException
import com.drake.net.exception.RequestParamsException
import com.drake.net.exception.ResponseException
import com.drake.net.exception.ServerResponseException
import com.drake.net.request.kType
import java.lang.reflect.Type
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer
import okhttp3.Response

/**
 * Converts response bodies with kotlinx.serialization into the request's KType. String and File
 * results go through the default converter; 4xx and 5xx answers throw, and so does a JSON object
 * whose "code" field is not "0".
 */
class SerializationConverter : NetConverter {

    /**
     * With these settings, unknown fields are skipped. A null value for a non-nullable property
     * that has a default takes that default.
     */
    private val jsonDecoder = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    override fun <R> onConvert(succeed: Type, response: Response): R {
        val code = response.code
        // Statuses below 400 fall through to the default converter.
        when {
            code in 400..499 -> throw RequestParamsException(response, errorMessage(response))
            code >= 500 -> throw ServerResponseException(response, errorMessage(response))
        }
        try {
            return NetConverter.onConvert<R>(succeed, response)
        } catch (e: ConvertException) {
            // isSuccessful covers only 200..299, so a 3xx response rethrows the default
            // converter's error.
            if (!response.isSuccessful) throw e
            val kType = response.request.kType
                ?: throw ConvertException(response, "Request does not contain KType")
            val body = response.body?.string() ?: throw ConvertException(response, "Empty body")
            val element = jsonDecoder.parseToJsonElement(body)
            if (element is JsonObject && "code" in element) {
                // A numeric 0 also has content "0" and passes. A null or non-primitive code yields
                // another value and throws.
                if ((element["code"] as? JsonPrimitive)?.content != "0") {
                    // The message prefers "msg", then "message", then the raw body.
                    val msg = (element["msg"] ?: element["message"]) as? JsonPrimitive
                    throw ResponseException(response, msg?.content ?: body)
                }
            }
            @Suppress("UNCHECKED_CAST")
            return jsonDecoder.decodeFromJsonElement(jsonDecoder.serializersModule.serializer(kType), element) as R
        }
    }

    /**
     * trim drops the trailing space when the body is empty, so a 404 with no body gives "404".
     */
    private fun errorMessage(response: Response): String =
        "${response.code} ${response.body?.string().orEmpty()}".trim()
}
