/*
 * Gson model of an APK update: version_code is a non-null Int, while the name, download URL,
 * SHA-256 hash, size, minimum supported code and release notes may each be null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class UpdateApkResponse(
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("version_name") val versionName: String?,
    @SerializedName("download_url") val downloadUrl: String?,
    @SerializedName("sha256") val sha256: String?,
    @SerializedName("size_bytes") val sizeBytes: Long?,
    @SerializedName("min_supported_code") val minSupportedCode: Int?,
    @SerializedName("release_notes") val releaseNotes: String?
)
