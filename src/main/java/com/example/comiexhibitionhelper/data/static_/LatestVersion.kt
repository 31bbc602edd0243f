/*
 * Holds the fixed address where the latest-version JSON is fetched.
 */
package com.example.comiexhibitionhelper.data.static_

object LatestVersion {
    const val url = "https://updates.example/version/latest.json"
}
