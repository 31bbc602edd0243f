/*
 * Sends a GET request for a path, lets the caller adjust it, runs it synchronously on the
 * request's OkHttp client, and converts the response body to a String with the request's
 * converter.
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
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * 同步执行GET请求并返回响应文本.
 * @param path 请求的url
 * @param tag 请求中的tag
 */
@OptIn(ExperimentalStdlibApi::class)
suspend inline fun CoroutineScope.getLatestVersionText(
    path: String,
    tag: Any? = null,
    noinline block: ((UrlRequest) -> Unit)? = null
): String {
    // Throws at once if the coroutine is already cancelled, so no call is made.
    coroutineContext.ensureActive()
    val urlRequest = UrlRequest()
    urlRequest.setPath(path)
    urlRequest.method = Method.GET
    urlRequest.setGroup(coroutineContext[CoroutineExceptionHandler])
    urlRequest.tag(tag)
    // The caller's block runs before the global request interceptor.
    block?.invoke(urlRequest)
    NetConfig.requestInterceptor?.interceptor(urlRequest)
    urlRequest.okHttpRequest.setKType(typeOf<String>())
    // execute() blocks the calling thread, so callers run this on an IO dispatcher, as
    // checkVersion does.
    val response = urlRequest.okHttpClient.newCall(urlRequest.buildRequest()).execute()
    try {
        return response.request.converter().onConvert<String>(typeOf<String>().javaType, response) as String
    } catch (e: CancellationException) {
        // Cancellation and network errors pass through unchanged, and any other converter failure
        // is wrapped in a ConvertException that carries the response.
        throw e
    } catch (e: NetException) {
        throw e
    } catch (e: Throwable) {
        throw ConvertException(response, "An unexpected error occurred in the converter", e)
    }
}
