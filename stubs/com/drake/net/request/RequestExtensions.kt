// Stand-in for the HTTP library the app calls (package com.drake.net): a small working replacement
// written from the members this app calls.
package com.drake.net.request

import com.drake.net.NetConfig
import com.drake.net.convert.NetConverter
import kotlin.reflect.KType
import okhttp3.Request

/** Records the type the response is converted to. */
fun Request.Builder.setKType(type: KType): Request.Builder = tag(KType::class.java, type)

/** The type the response is converted to, as set by [setKType]. */
val Request.kType: KType?
  get() = tag(KType::class.java)

/** The converter of this request (the one set when it was built, else [NetConfig.converter]). */
fun Request.converter(): NetConverter = tag(NetConverter::class.java) ?: NetConfig.converter
