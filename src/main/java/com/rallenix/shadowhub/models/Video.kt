/*
 * A playable source, with the server and type values used to reach it.
 */
package com.rallenix.shadowhub.models

data class Video(
    val source: String
) {
    data class Server(
        val id: String,
        val name: String
    )

    /** What a server list is asked for. */
    enum class Type { MOVIE, EPISODE }
}
