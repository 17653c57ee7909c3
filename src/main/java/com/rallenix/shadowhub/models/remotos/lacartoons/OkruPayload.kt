/*
 * Top-level serializable payload whose single flashvars field carries the nested FlashVars object.
 */
package com.rallenix.shadowhub.models.remotos.lacartoons

import kotlinx.serialization.Serializable

@Serializable
data class OkruPayload(
    val flashvars: FlashVars
)
