/*
 * Sends a POST request through the Net library and returns the response body converted to a Good.
 * The request is set up from the path, the tag and an optional caller block, passed to the global
 * interceptor, and then run synchronously with OkHttp. Converter failures other than cancellation
 * and network errors are wrapped in ConvertException.
 */
package com.example.comiexhibitionhelper.data.model

import com.drake.net.NetConfig
import com.drake.net.exception.ConvertException
import com.drake.net.exception.NetException
import com.drake.net.request.BaseRequest
import com.drake.net.request.BodyRequest
import com.drake.net.request.Method
import com.drake.net.request.converter
import com.drake.net.request.setKType
import java.util.concurrent.CancellationException
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

@OptIn(ExperimentalStdlibApi::class)
suspend inline fun CoroutineScope.addGoodPost(
    path: String,
    tag: Any? = null,
    noinline block: (BodyRequest.() -> Unit)? = null
): Good {
    // Throws at once if the scope is already cancelled, so no request is built or sent.
    coroutineContext.ensureActive()
    val request: BaseRequest = BodyRequest().apply {
        setPath(path)
        method = Method.POST
        setGroup(coroutineContext[CoroutineExceptionHandler])
        tag(tag)
        // Runs last, so the caller's block can override the path, method or tag set above.
        block?.invoke(this)
    }
    NetConfig.requestInterceptor?.interceptor(request)
    request.okHttpRequest.setKType(typeOf<Good>())
    // execute blocks the calling thread, and failures it throws propagate unwrapped because this
    // line is outside the try.
    val response = request.okHttpClient.newCall(request.buildRequest()).execute()
    try {
        return response.request.converter().onConvert<Good>(typeOf<Good>().javaType, response) as Good
    } catch (e: CancellationException) {
        throw e
    } catch (e: NetException) {
        throw e
    } catch (e: Throwable) {
        // Any other converter failure is reported as a conversion error
        throw ConvertException(response, "An unexpected error occurred in the converter", e)
    }
}
