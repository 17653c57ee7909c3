/*
 * Fetches a page on the IO dispatcher and wraps its first video source in a Video.
 */
package com.rallenix.shadowhub.extractors

import com.rallenix.shadowhub.models.Video
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

/** The app's generic extractor, for video hosts that no provider reads by itself. */
object Extractor {

    /** Loads the embed page and gives its video source, made absolute, or null when it has none. */
    suspend fun extract(url: String, server: Video.Server): Video? = withContext(Dispatchers.IO) {
        // Matches src on a video tag or on a nested source tag; absUrl gives an empty string when
        // it cannot resolve, so null follows.
        val source = Jsoup.connect(url).get().selectFirst("video[src], video source[src]")?.absUrl("src")
        source?.takeIf { it.isNotEmpty() }?.let { Video(source = it) }
    }
}
