/*
 * Serializable video entry that pairs a name with a url; neither field has a default, so both are
 * required.
 */
package com.rallenix.shadowhub.models.remotos.lacartoons

import kotlinx.serialization.Serializable

@Serializable
data class OkruVideo(
    val name: String,
    val url: String
)
