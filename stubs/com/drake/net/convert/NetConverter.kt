// Stand-in for the HTTP library the app calls (package com.drake.net): a small working replacement
// written from the members this app calls.
package com.drake.net.convert

import com.drake.net.component.Progress
import com.drake.net.exception.ConvertException
import com.drake.net.exception.RequestParamsException
import com.drake.net.exception.ServerResponseException
import com.drake.net.request.DownloadTarget
import java.io.File
import java.lang.reflect.Type
import okhttp3.Response
import okio.buffer
import okio.sink

/**
 * Turns a response into the requested type. The companion is the default converter: a 2xx body as
 * String, or saved as a File (see BaseRequest.setDownloadFileName/addDownloadListener); 4xx and 5xx
 * throw; any other type throws ConvertException.
 */
interface NetConverter {
  fun <R> onConvert(succeed: Type, response: Response): R

  companion object DEFAULT : NetConverter {
    override fun <R> onConvert(succeed: Type, response: Response): R {
      when (response.code) {
        in 400..499 -> throw RequestParamsException(response, response.code.toString())
        in 500..599 -> throw ServerResponseException(response, response.code.toString())
      }
      if (!response.isSuccessful) throw ConvertException(response, "HTTP ${response.code}")
      @Suppress("UNCHECKED_CAST")
      return when (succeed) {
        String::class.java -> response.body?.string() as R
        File::class.java -> download(response) as R
        else -> throw ConvertException(response, "No converter for $succeed")
      }
    }

    private fun download(response: Response): File {
      val body = response.body ?: throw ConvertException(response, "Empty body")
      val target = response.request.tag(DownloadTarget::class.java) ?: DownloadTarget(null, emptyList())
      val file = target.file(response.request)
      file.parentFile?.mkdirs()
      val total = body.contentLength()
      var current = 0L
      body.source().use { source ->
        file.sink().buffer().use { sink ->
          while (true) {
            val read = source.read(sink.buffer, 8192)
            if (read == -1L) break
            sink.emitCompleteSegments()
            current += read
            val progress = Progress(current, total)
            target.listeners.forEach { it.onProgress(progress) }
          }
        }
      }
      return file
    }
  }
}
