/*
 * Contract that each content source implements, with one suspend function per screen, from home
 * and search down to the final video. Calls chain through ids: a TvShow id goes to getTvShow, a
 * Season id to getEpisodesBySeason, an Episode id to getServers, and each Server returned there to
 * getVideo.
 */
package com.rallenix.shadowhub.providers

import com.rallenix.shadowhub.adapters.AppAdapter
import com.rallenix.shadowhub.models.Category
import com.rallenix.shadowhub.models.Episode
import com.rallenix.shadowhub.models.Genre
import com.rallenix.shadowhub.models.Movie
import com.rallenix.shadowhub.models.People
import com.rallenix.shadowhub.models.TvShow
import com.rallenix.shadowhub.models.Video

/** One content source of the app, called once for each screen. */
interface Provider {
    val name: String
    val baseUrl: String
    val language: String
    val logo: String

    suspend fun getHome(): List<Category>
    suspend fun search(query: String, page: Int): List<AppAdapter.Item>
    suspend fun getMovies(page: Int): List<Movie>
    suspend fun getTvShows(page: Int): List<TvShow>
    suspend fun getMovie(id: String): Movie
    suspend fun getTvShow(id: String): TvShow
    suspend fun getEpisodesBySeason(seasonId: String): List<Episode>
    suspend fun getGenre(id: String, page: Int): Genre
    suspend fun getPeople(id: String, page: Int): People
    suspend fun getServers(id: String, videoType: Video.Type): List<Video.Server>
    suspend fun getVideo(server: Video.Server): Video
}
