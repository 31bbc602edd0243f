// Stand-in for the HTTP library the app calls (package com.drake.net): a small working replacement
// written from the members this app calls.
package com.drake.net.request

import com.drake.net.NetConfig
import com.drake.net.interfaces.ProgressListener
import java.io.File
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** A request being set up; [buildRequest] turns it into an OkHttp request. */
abstract class BaseRequest {
  /** Headers, tags and (at build time) URL and method of the request. */
  var okHttpRequest: Request.Builder = Request.Builder()

  /** The client that sends it. */
  var okHttpClient: OkHttpClient = NetConfig.okHttpClient

  var method: Method = Method.GET

  /** Relative to [NetConfig.host] unless it starts with "http://" or "https://". */
  var path: String? = null
    @JvmName("path") set

  /** What the request belongs to (the scope's exception handler for Get/Post/Delete). */
  var group: Any? = null
    @JvmName("group") set

  internal var downloadFileName: String? = null
  internal val downloadListeners = mutableListOf<ProgressListener>()

  fun setPath(path: String?) {
    this.path = path
  }

  fun setGroup(group: Any?) {
    this.group = group
  }

  /** Tags the OkHttp request with [tag]. */
  fun tag(tag: Any?) {
    okHttpRequest.tag(tag)
  }

  fun setHeader(name: String, value: String) {
    okHttpRequest.header(name, value)
  }

  fun removeHeader(name: String) {
    okHttpRequest.removeHeader(name)
  }

  /** Name of the file a File result is saved to (default: the URL's last segment). */
  fun setDownloadFileName(name: String?) {
    downloadFileName = name
  }

  /** Told of the progress when a File result is downloaded. */
  fun addDownloadListener(listener: ProgressListener) {
    downloadListeners.add(listener)
  }

  /** The full URL: [path] joined to [NetConfig.host], then [NetConfig.urlRewrites] applied. */
  protected open fun httpUrl(): HttpUrl {
    val path = path.orEmpty()
    val url = if (path.startsWith("http://", true) || path.startsWith("https://", true)) {
      path
    } else {
      NetConfig.host.trimEnd('/') + "/" + path.trimStart('/')
    }
    return NetConfig.rewriteUrl(url).toHttpUrl()
  }

  /** Adds what the converter needs (converter, download target) to [okHttpRequest]. */
  protected fun tagForConverter() {
    okHttpRequest.tag(com.drake.net.convert.NetConverter::class.java, NetConfig.converter)
    okHttpRequest.tag(DownloadTarget::class.java, DownloadTarget(downloadFileName, downloadListeners.toList()))
  }

  abstract fun buildRequest(): Request
}

/** Where and with which listeners a File result is written. */
internal class DownloadTarget(val fileName: String?, val listeners: List<ProgressListener>) {
  fun file(request: Request): File {
    val dir = File(NetConfig.app?.cacheDir ?: File(System.getProperty("java.io.tmpdir")!!), "download")
    val name = fileName ?: request.url.pathSegments.lastOrNull { it.isNotEmpty() } ?: "download"
    return File(dir, name)
  }
}
