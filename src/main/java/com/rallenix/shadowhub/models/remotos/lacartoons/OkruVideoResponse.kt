/*
 * Serializable wrapper that decodes the videos key into a list of OkruVideo entries.
 */
package com.rallenix.shadowhub.models.remotos.lacartoons

import kotlinx.serialization.Serializable

@Serializable
data class OkruVideoResponse(
    val videos: List<OkruVideo>
)
