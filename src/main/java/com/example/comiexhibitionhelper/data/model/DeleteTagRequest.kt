/*
 * Sends a synchronous DELETE through the Net library's OkHttp client and converts the response
 * into a Tag.
 */
package com.example.comiexhibitionhelper.data.model

import com.drake.net.NetConfig
import com.drake.net.exception.ConvertException
import com.drake.net.exception.NetException
import com.drake.net.request.BodyRequest
import com.drake.net.request.Method
import com.drake.net.request.converter
import com.drake.net.request.setKType
import java.util.concurrent.CancellationException
import kotlin.reflect.typeOf
import kotlin.reflect.jvm.javaType
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

suspend fun CoroutineScope.deleteTagRequest(path: String, tag: Any? = null, block: (BodyRequest.() -> Unit)? = null): Tag {
    // Throws right away if the coroutine is already cancelled, before any network work.
    ensureActive()
    val request = BodyRequest()
    request.path = path
    request.method = Method.DELETE
    request.group = coroutineContext[CoroutineExceptionHandler]
    request.tag(tag)
    block?.invoke(request)
    // The caller's block runs first, so the global interceptor sees its changes.
    NetConfig.requestInterceptor?.interceptor(request)
    request.okHttpRequest.setKType(typeOf<Tag>())
    val okHttpRequest = request.buildRequest()
    // execute() blocks this thread until the response arrives.
    val response = request.okHttpClient.newCall(okHttpRequest).execute()
    try {
        return response.request.converter().onConvert(typeOf<Tag>().javaType, response) as Tag
    } catch (e: CancellationException) {
        throw e
    } catch (e: NetException) {
        throw e
    } catch (e: Throwable) {
        // Other converter failures are wrapped with the response; cancellation and Net exceptions
        // pass through unchanged.
        throw ConvertException(response, "An unexpected error occurred in the converter", e)
    }
}
