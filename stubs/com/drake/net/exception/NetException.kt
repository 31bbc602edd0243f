// Stand-in for the HTTP library the app calls (package com.drake.net): a small working replacement
// written from the members this app calls.
package com.drake.net.exception

import java.io.IOException
import okhttp3.Request
import okhttp3.Response

/** A failed request. */
open class NetException(
  open val request: Request,
  message: String? = null,
  cause: Throwable? = null
) : IOException(message, cause)

/** A request that got a response the converter did not accept. */
open class HttpResponseException(
  open val response: Response,
  message: String? = null,
  cause: Throwable? = null
) : NetException(response.request, message, cause)

/** The response could not be converted to the requested type. */
class ConvertException(
  response: Response,
  message: String? = null,
  cause: Throwable? = null
) : HttpResponseException(response, message, cause)

/** The server answered 4xx. */
class RequestParamsException(
  response: Response,
  message: String? = null,
  cause: Throwable? = null
) : HttpResponseException(response, message, cause)

/** The server answered 5xx. */
class ServerResponseException(
  response: Response,
  message: String? = null,
  cause: Throwable? = null
) : HttpResponseException(response, message, cause)

/** The server answered 2xx with a body that reports a failure (e.g. an error code). */
class ResponseException(
  response: Response,
  message: String? = null,
  cause: Throwable? = null
) : HttpResponseException(response, message, cause)
