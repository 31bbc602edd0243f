/*
 * Runs a synchronous GET via the Net library and converts the response into a List of Tag.
 */
package com.example.comiexhibitionhelper.data.model

import com.drake.net.NetConfig
import com.drake.net.exception.ConvertException
import com.drake.net.exception.NetException
import com.drake.net.request.Method
import com.drake.net.request.UrlRequest
import com.drake.net.request.converter
import com.drake.net.request.setKType
import java.util.concurrent.CancellationException
import kotlin.reflect.typeOf
import kotlin.reflect.jvm.javaType
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

suspend fun CoroutineScope.getTagListRequest(path: String, tag: Any? = null, block: (UrlRequest.() -> Unit)? = null): List<Tag> {
    // Stops before building the request if the scope is already cancelled.
    ensureActive()
    val request = UrlRequest()
    request.path = path
    request.method = Method.GET
    request.group = coroutineContext[CoroutineExceptionHandler]
    request.tag(tag)
    // Caller changes from block are applied before the global interceptor runs.
    block?.invoke(request)
    NetConfig.requestInterceptor?.interceptor(request)
    request.okHttpRequest.setKType(typeOf<List<Tag>>())
    val okHttpRequest = request.buildRequest()
    val response = request.okHttpClient.newCall(okHttpRequest).execute()
    try {
        // The cast is unchecked because the element type is erased at runtime, so a wrong element
        // type shows up only when items are used.
        @Suppress("UNCHECKED_CAST")
        return response.request.converter().onConvert(typeOf<List<Tag>>().javaType, response) as List<Tag>
    } catch (e: CancellationException) {
        throw e
    } catch (e: NetException) {
        throw e
    } catch (e: Throwable) {
        // Only unexpected converter errors are wrapped; the response is kept for context.
        throw ConvertException(response, "An unexpected error occurred in the converter", e)
    }
}
