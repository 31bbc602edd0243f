// Stand-in for the HTTP library the app calls (package com.drake.net): a small working replacement
// written from the members this app calls.
package com.drake.net.component

/** How far a download is; [totalByteCount] is -1 when the server gives no length. */
class Progress(
  val currentByteCount: Long,
  val totalByteCount: Long
)
