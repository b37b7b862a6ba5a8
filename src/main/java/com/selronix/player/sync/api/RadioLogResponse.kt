/*
 * JSON reply of radio_log.php; success is null when the key is absent.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class RadioLogResponse(
    @SerializedName("success") val success: Boolean?,
)
