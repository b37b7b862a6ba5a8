/*
 * JSON reply of report_error.php, with non-nullable error and logged flags.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class ReportErrorResponse(
    @SerializedName("error")  val error:  Boolean,
    @SerializedName("logged") val logged: Boolean,
)
