// Stand-in for the HTTP library the app calls (package com.drake.net): a small working replacement
// written from the members this app calls.
package com.drake.net.okhttp

import com.drake.net.NetConfig
import com.drake.net.convert.NetConverter
import com.drake.net.interceptor.RequestInterceptor
import okhttp3.OkHttpClient

/** Sets the converter of all requests ([NetConfig.converter]). */
fun OkHttpClient.Builder.setConverter(converter: NetConverter): OkHttpClient.Builder {
  NetConfig.converter = converter
  return this
}

/** Sets the interceptor of all requests ([NetConfig.requestInterceptor]). */
fun OkHttpClient.Builder.setRequestInterceptor(interceptor: RequestInterceptor): OkHttpClient.Builder {
  NetConfig.requestInterceptor = interceptor
  return this
}
