/*
 * Decoded with kotlinx.serialization into a url and a version string.
 */
package com.example.comiexhibitionhelper.data.static_

import kotlinx.serialization.Serializable

@Serializable
data class LatestVersionInfo (
    val url: String,
    val version: String
)
