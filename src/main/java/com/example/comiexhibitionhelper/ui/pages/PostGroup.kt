/*
 * Sends a POST to the given path and turns the response into a Group. It builds the request, runs
 * the caller's block and then any global request interceptor, and executes the call synchronously.
 * It converts the result with the request's converter. Cancellation and network exceptions pass
 * through unchanged, and every other failure becomes a ConvertException.
 */
package com.example.comiexhibitionhelper.ui.pages

import com.drake.net.NetConfig
import com.drake.net.exception.ConvertException
import com.drake.net.exception.NetException
import com.drake.net.request.BodyRequest
import com.drake.net.request.Method
import com.drake.net.request.converter
import com.drake.net.request.setKType
import com.example.comiexhibitionhelper.data.model.Group
import java.util.concurrent.CancellationException
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

@OptIn(ExperimentalStdlibApi::class)
suspend fun CoroutineScope.postGroup(
    path: String,
    tag: Any? = null,
    block: (BodyRequest.() -> Unit)? = null
): Group {
    // Throws here if the scope is already cancelled, so no request is built or sent.
    coroutineContext.ensureActive()
    val request = BodyRequest()
    request.setPath(path)
    request.method = Method.POST
    request.setGroup(coroutineContext[CoroutineExceptionHandler.Key])
    request.tag(tag)
    // The block runs after the defaults, so it can override path, method or tag; the interceptor
    // runs after it and sees the caller's body.
    block?.invoke(request)
    NetConfig.requestInterceptor?.interceptor(request)
    request.okHttpRequest.setKType(typeOf<Group>())
    val okHttpRequest = request.buildRequest()
    // execute() blocks the calling thread, which is why saveGroupName runs this on Dispatchers.IO.
    val response = request.okHttpClient.newCall(okHttpRequest).execute()
    // Unexpected converter failures are wrapped so callers only see network exceptions
    try {
        // A ClassCastException from the cast lands in the Throwable branch and is wrapped too.
        return response.request.converter()
            .onConvert<Any?>(typeOf<Group>().javaType, response) as Group
    } catch (e: CancellationException) {
        throw e
    } catch (e: NetException) {
        throw e
    } catch (e: Throwable) {
        throw ConvertException(response, "An unexpected error occurred in the converter", e)
    }
}
