// Stand-in for the HTTP library the app calls (package com.drake.net): a small working replacement
// written from the members this app calls.
package com.drake.net.interceptor

import com.drake.net.request.BaseRequest

/** Sees every request after the caller's block, before it is built and sent. */
interface RequestInterceptor {
  fun interceptor(request: BaseRequest)
}
