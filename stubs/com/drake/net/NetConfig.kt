// Stand-in for the HTTP library the app calls (package com.drake.net): a small working replacement
// written from the members this app calls.
package com.drake.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.drake.net.convert.NetConverter
import com.drake.net.interceptor.RequestInterceptor
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient

/** Global settings shared by every request. */
object NetConfig {
  /** Prefixed to every relative request path; absolute "http://" or "https://" paths are used as given. */
  @Volatile var host: String = ""

  /** The client every new request uses; rebuilt by [initialize]. */
  @Volatile var okHttpClient: OkHttpClient = OkHttpClient()

  /** Turns responses into the requested type; set with OkHttpClient.Builder.setConverter. */
  @Volatile var converter: NetConverter = NetConverter

  /** Runs on every request after the caller's block; set with OkHttpClient.Builder.setRequestInterceptor. */
  @Volatile var requestInterceptor: RequestInterceptor? = null

  /**
   * Reports the errors that no catch{} takes, and those a catch{} hands to handleError: unless
   * replaced, logs them and shows their message to the user in a short toast on the main thread.
   */
  @Volatile var errorHandler: (Throwable) -> Unit = { e ->
    Log.e("Net", e.message ?: e.toString(), e)
    app?.let { Handler(Looper.getMainLooper()).post { Toast.makeText(it, e.message ?: e.toString(), Toast.LENGTH_SHORT).show() } }
  }

  /**
   * URL prefix rewrites, applied to the full URL of every request (after the host is joined):
   * a URL starting with a key gets that key replaced by its value, e.g.
   * "https://updates.example" to "http://127.0.0.1:8080" sends the update check to a local server.
   * The longest matching key wins. Empty by default.
   */
  val urlRewrites: MutableMap<String, String> = ConcurrentHashMap()

  /** The application, found through ActivityThread unless set; downloads go below its cache dir. */
  @Volatile var app: Context? = null
    get() = field ?: runCatching {
      Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
    }.getOrNull()

  /** Sets [host] and builds a new [okHttpClient] from [config]. */
  fun initialize(host: String = "", config: OkHttpClient.Builder.() -> Unit = {}) {
    this.host = host
    okHttpClient = OkHttpClient.Builder().apply(config).build()
  }

  /** Applies [urlRewrites] to [url]. */
  fun rewriteUrl(url: String): String {
    val prefix = urlRewrites.keys.filter { url.startsWith(it) }.maxByOrNull { it.length } ?: return url
    return urlRewrites.getValue(prefix) + url.substring(prefix.length)
  }
}
