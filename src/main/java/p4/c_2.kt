package p4

/** The JSON name of a DTO field: Gson's annotation, under the name the models import. */
typealias c_2 = com.google.gson.annotations.SerializedName
