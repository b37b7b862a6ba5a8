package com.google.gson

/** Gson's tree types under the names the DTOs import. */
typealias i_2 = JsonObject
typealias f_2 = JsonElement
