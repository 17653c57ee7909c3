/*
 * Serializable holder for the required metadata string that OkruPayload nests under its flashvars
 * field.
 */
package com.rallenix.shadowhub.models.remotos.lacartoons

import kotlinx.serialization.Serializable

@Serializable
data class FlashVars(
    val metadata: String
)
