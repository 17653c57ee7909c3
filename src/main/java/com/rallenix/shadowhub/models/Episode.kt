/*
 * Plain value for one episode; getEpisodesBySeason returns these in lists.
 */
package com.rallenix.shadowhub.models

data class Episode(
    val id: String,
    val number: Int,
    val title: String
)
