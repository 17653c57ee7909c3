/*
 * Plain value for a genre as it appears on a show.
 */
package com.rallenix.shadowhub.models

data class Genre(
    val id: String,
    val name: String
)
