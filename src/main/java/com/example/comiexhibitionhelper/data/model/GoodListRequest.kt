/*
 * Runs a synchronous GET and converts the body to List<Good>. Path, tag and caller block are
 * applied, then the global interceptor; converter failures other than cancellation or NetException
 * become ConvertException.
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
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
internal suspend fun CoroutineScope.goodListRequest(
    path: String, tag: Any?, block: (UrlRequest.() -> Unit)?
): List<Good> {
    // Fails fast if the scope is already cancelled, before any request is built.
    ensureActive()
    return UrlRequest().apply {
        this.path = path
        method = Method.GET
        group = coroutineContext[CoroutineExceptionHandler]
        this.tag(tag)
        // Runs after the defaults so it can override them; the interceptor then sees the final
        // settings.
        block?.invoke(this)
        NetConfig.requestInterceptor?.interceptor(this)

    }.apply {
        // 设置返回类型为List<Good>
        typeOf<List<Good>>().also { kType ->
            okHttpRequest.setKType(kType)
        }
    }.run {
        val call = okHttpClient.newCall(buildRequest())
        // Blocks the calling thread until the response arrives.
        val response = call.execute()

        try {
            @Suppress("UNCHECKED_CAST")
            response.request.converter().onConvert<Any>(typeOf<List<Good>>().javaType, response) as List<Good>
        } catch (e: CancellationException) {
            // Rethrown unwrapped, as is NetException below.
            throw e
        } catch (e: NetException) {
            throw e
        } catch (throwable: Throwable) {
            throw ConvertException(response, "An unexpected error occurred in the converter", throwable)
        }
    }
}
