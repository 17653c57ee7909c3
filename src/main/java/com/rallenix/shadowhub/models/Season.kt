/*
 * Plain value for a season; its id is what getEpisodesBySeason takes.
 */
package com.rallenix.shadowhub.models

data class Season(
    val id: String,
    val number: Int,
    val title: String
)
