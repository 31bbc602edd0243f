// Stand-in for the HTTP library the app calls (package com.drake.net): a small working replacement
// written from the members this app calls.
package com.drake.net.request

/** HTTP methods of the requests. */
enum class Method {
  /**
   * Only GET, POST and DELETE exist here, unlike Net, whose Method also has HEAD, PUT, PATCH and
   * others.
   */
  GET,
  POST,
  DELETE
}
