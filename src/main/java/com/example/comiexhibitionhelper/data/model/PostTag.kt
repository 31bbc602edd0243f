/*
 * Sends a synchronous POST through the Net library and converts the response into a Tag.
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

suspend fun CoroutineScope.postTag(path: String, tag: Any? = null, block: (BodyRequest.() -> Unit)? = null): Tag {
    // Cancellation is checked only here, before the request is sent.
    ensureActive()
    val request = BodyRequest()
    request.path = path
    request.method = Method.POST
    request.group = coroutineContext[CoroutineExceptionHandler]
    request.tag(tag)
    // Nothing here sets a body, so any payload must be added in block.
    block?.invoke(request)
    NetConfig.requestInterceptor?.interceptor(request)
    request.okHttpRequest.setKType(typeOf<Tag>())
    val okHttpRequest = request.buildRequest()
    // The call runs on the caller's thread and blocks it until a response arrives.
    val response = request.okHttpClient.newCall(okHttpRequest).execute()
    try {
        return response.request.converter().onConvert(typeOf<Tag>().javaType, response) as Tag
    } catch (e: CancellationException) {
        throw e
    } catch (e: NetException) {
        throw e
    } catch (e: Throwable) {
        // A converter error that is neither cancellation nor a Net exception is wrapped in
        // ConvertException with the response.
        throw ConvertException(response, "An unexpected error occurred in the converter", e)
    }
}
