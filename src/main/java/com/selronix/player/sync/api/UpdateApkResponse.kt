package com.selronix.player.sync.api

import json.JsonField

/**
 * Only versionCode is non-null; every other field may be null.
 */
data class UpdateApkResponse(
    @JsonField("version_code") val versionCode: Int,
    @JsonField("version_name") val versionName: String?,
    @JsonField("download_url") val downloadUrl: String?,
    @JsonField("sha256") val sha256: String?,
    @JsonField("size_bytes") val sizeBytes: Long?,
    @JsonField("min_supported_code") val minSupportedCode: Int?,
    @JsonField("release_notes") val releaseNotes: String?
)
