/*
 * Pairs a section name with the list items shown under it.
 */
package com.rallenix.shadowhub.models

import com.rallenix.shadowhub.adapters.AppAdapter

data class Category(
    val name: String,
    val list: List<AppAdapter.Item>
)
