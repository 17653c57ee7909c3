/*
 * Show record that lists hold as AppAdapter.Item and that detail screens fill in.
 */
package com.rallenix.shadowhub.models

import com.rallenix.shadowhub.adapters.AppAdapter
import java.util.Calendar

data class TvShow(
    val id: String,
    val title: String,
    val overview: String? = null,
    val poster: String? = null,
    val banner: String? = null,
    val seasons: List<Season> = emptyList(),
    val genres: List<Genre> = emptyList(),
    val similar: List<TvShow> = emptyList()
) : AppAdapter.Item {
    /**
     * These sit outside the constructor, so equals, copy and toString skip released and rating.
     */
    var released: Calendar? = null
    var rating: Double? = null
}
