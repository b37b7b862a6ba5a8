package json

/** The JSON name of a DTO field: Gson's annotation, under the name the sync DTOs import. */
typealias JsonField = com.google.gson.annotations.SerializedName
