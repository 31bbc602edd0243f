// Stand-in for the HTTP library the app calls (package com.drake.net): a small working replacement
// written from the members this app calls.
package com.drake.net.interfaces

import com.drake.net.component.Progress

/** Told of each chunk a download writes. */
abstract class ProgressListener {
  abstract fun onProgress(p: Progress)
}
