/*
 * Fetches one Group by running a GET request built by hand inside the calling coroutine. The
 * request is set up in order: path and method, exception handler, tag, the caller's block, then
 * the global interceptor. The response is then decoded by the request's converter into Group.
 */
package com.example.comiexhibitionhelper.ui.pages

import com.drake.net.NetConfig
import com.drake.net.exception.ConvertException
import com.drake.net.exception.NetException
import com.drake.net.request.Method
import com.drake.net.request.UrlRequest
import com.drake.net.request.converter
import com.drake.net.request.setKType
import com.example.comiexhibitionhelper.data.model.room.Group
import java.util.concurrent.CancellationException
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

@OptIn(ExperimentalStdlibApi::class)
suspend fun CoroutineScope.getGroup(
    path: String?, tag: Any?, block: (UrlRequest.() -> Unit)?
): Group? {
    // Throws before any request is built if the coroutine was already cancelled.
    coroutineContext.ensureActive()
    val request = UrlRequest()
    request.setPath(path)
    request.method = Method.GET
    // This may be null when the coroutine context has no CoroutineExceptionHandler.
    request.setGroup(coroutineContext[CoroutineExceptionHandler])
    request.tag(tag)
    block?.invoke(request)
    // The interceptor runs after the caller's block, so it sees and may override those settings.
    NetConfig.requestInterceptor?.interceptor(request)
    // Records the expected result type on the request so the converter can decode to Group.
    request.okHttpRequest.setKType(typeOf<Group?>())
    val okHttpRequest = request.buildRequest()
    // execute() is a blocking OkHttp call and runs on whatever thread this coroutine uses.
    val response = request.okHttpClient.newCall(okHttpRequest).execute()
    // Converter failures other than cancellation and network errors are wrapped
    return try {
        response.request.converter().onConvert<Group>(typeOf<Group?>().javaType, response)
    } catch (e: CancellationException) {
        throw e
    } catch (e: NetException) {
        throw e
    } catch (e: Throwable) {
        throw ConvertException(response, "An unexpected error occurred in the converter", e)
    }
}
