/*
 * Runs a synchronous GET through the Net library's UrlRequest and converts the response to the
 * reified type T. The caller's block configures the request before the global request interceptor
 * runs, so the interceptor sees those settings and may change them.
 */
package com.example.comiexhibitionhelper.ui.pages

import com.drake.net.NetConfig
import com.drake.net.exception.ConvertException
import com.drake.net.exception.NetException
import com.drake.net.request.Method
import com.drake.net.request.UrlRequest
import com.drake.net.request.converter
import com.drake.net.request.setKType
import java.util.concurrent.CancellationException
import kotlin.reflect.typeOf
import kotlin.reflect.javaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.ensureActive

/**
 * Runs a blocking GET request for [url] and converts the response body to [T].
 */
@OptIn(ExperimentalStdlibApi::class)
suspend inline fun <reified T: Any> CoroutineScope.fetchFile(
    url: String,
    tag: Any? = null,
    noinline block: (UrlRequest.()->Unit)? = null
): T {
    // Cancellation is checked only here, because the blocking execute() below is not interrupted
    // by coroutine cancellation.
    coroutineContext.ensureActive()
    val request = UrlRequest()
    request.setPath(url)
    request.method = Method.GET
    request.group = coroutineContext[CoroutineExceptionHandler.Key]
    request.tag(tag)
    block?.invoke(request)

    val requestInterceptor = NetConfig.requestInterceptor
    requestInterceptor?.interceptor(request)
    request.okHttpRequest.setKType(typeOf<T>())
    val okHttpRequest = request.buildRequest()
    // This blocks the calling thread, so callers run it on an IO dispatcher.
    val response = request.okHttpClient.newCall(okHttpRequest).execute()

    return try {
        response.request.converter().onConvert<T>(typeOf<T>().javaType, response) as T
    } catch (e: CancellationException) {
        throw e
    } catch (e:NetException) {
        throw e
    } catch (e: Throwable) {
        // Any other converter failure is wrapped together with the response, while cancellation
        // and NetException pass through unchanged.
        throw ConvertException(response, "An unexpected error occurred in the converter", e)
    }
}
