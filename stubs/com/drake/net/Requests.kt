// Stand-in for the HTTP library the app calls (package com.drake.net): a small working replacement
// written from the members this app calls.
package com.drake.net

import com.drake.net.exception.ConvertException
import com.drake.net.exception.NetException
import com.drake.net.internal.NetDeferred
import com.drake.net.request.BaseRequest
import com.drake.net.request.BodyRequest
import com.drake.net.request.Method
import com.drake.net.request.UrlRequest
import com.drake.net.request.converter
import com.drake.net.request.setKType
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.KType
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** GET [path] on Dispatchers.IO; the body is converted to [M]. */
inline fun <reified M> CoroutineScope.Get(
  path: String,
  tag: Any? = null,
  noinline block: (UrlRequest.() -> Unit)? = null
): Deferred<M> = NetDeferred(async(Dispatchers.IO + SupervisorJob()) {
  UrlRequest().send<M, UrlRequest>(path, Method.GET, tag, block, typeOf<M>())
})

/** POST [path] on Dispatchers.IO; the body is converted to [M]. */
inline fun <reified M> CoroutineScope.Post(
  path: String,
  tag: Any? = null,
  noinline block: (BodyRequest.() -> Unit)? = null
): Deferred<M> = NetDeferred(async(Dispatchers.IO + SupervisorJob()) {
  BodyRequest().send<M, BodyRequest>(path, Method.POST, tag, block, typeOf<M>())
})

/** DELETE [path] on Dispatchers.IO; the body is converted to [M]. */
inline fun <reified M> CoroutineScope.Delete(
  path: String,
  tag: Any? = null,
  noinline block: (BodyRequest.() -> Unit)? = null
): Deferred<M> = NetDeferred(async(Dispatchers.IO + SupervisorJob()) {
  BodyRequest().send<M, BodyRequest>(path, Method.DELETE, tag, block, typeOf<M>())
})

/**
 * Sets up the request (the caller's block, then the global interceptor), sends it and converts the
 * response. Cancelling the calling coroutine cancels the call.
 */
@PublishedApi
internal suspend fun <M, R : BaseRequest> R.send(
  path: String,
  method: Method,
  tag: Any?,
  block: (R.() -> Unit)?,
  kType: KType
): M {
  val context = currentCoroutineContext()
  context.ensureActive()
  setPath(path)
  this.method = method
  setGroup(context[CoroutineExceptionHandler])
  tag(tag)
  block?.invoke(this)
  NetConfig.requestInterceptor?.interceptor(this)
  okHttpRequest.setKType(kType)
  val response = okHttpClient.newCall(buildRequest()).await()
  return response.use {
    try {
      @Suppress("UNCHECKED_CAST")
      it.request.converter().onConvert<M>(kType.javaType, it) as M
    } catch (e: CancellationException) {
      throw e
    } catch (e: NetException) {
      throw e
    } catch (e: Throwable) {
      throw ConvertException(it, "An unexpected error occurred in the converter", e)
    }
  }
}

private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
  continuation.invokeOnCancellation { cancel() }
  enqueue(object : Callback {
    override fun onResponse(call: Call, response: Response) {
      continuation.resume(response) { _, _, _ -> response.close() }
    }

    override fun onFailure(call: Call, e: IOException) {
      continuation.resumeWithException(e)
    }
  })
}
