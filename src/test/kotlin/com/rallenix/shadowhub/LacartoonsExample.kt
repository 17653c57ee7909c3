/*
 * Walks the provider the way a user does, following the first search hit into its show, first
 * season and first episode, then every server of that episode. Each step prints what it got, and
 * an empty list ends the run early with a message rather than a failure.
 */
package com.rallenix.shadowhub

import com.rallenix.shadowhub.models.TvShow
import com.rallenix.shadowhub.models.Video
import com.rallenix.shadowhub.providers.remotos.LacartoonsProvider
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInSite

/**
 * The start: calls LacartoonsProvider screen by screen, as the app does, and prints what it gives.
 * Run by `mvn -q test -Dtest=LacartoonsExample`, with -Dquery, -Dcatalog or -Dlacartoons.url.
 */
@RunWith(RobolectricTestRunner::class)
class LacartoonsExample {

    @Test
    fun run() = runBlocking {
        // Runs before any provider call so lacartoons.url is already set; -Dcatalog chooses a
        // different catalogue file.
        StandInSite.serveUnlessSet(System.getProperty("catalog", "stubs/catalog.json"))
        val provider = LacartoonsProvider
        println("Proveedor: ${provider.name} (${provider.language}) en ${provider.baseUrl}")
        provider.getHome().forEach { category ->
            println("Inicio, ${category.name}: " + category.list.joinToString { (it as TvShow).title })
        }
        val query = System.getProperty("query", "bob")
        val results = provider.search(query, 1).map { it as TvShow }
        println("Búsqueda '$query': " + results.joinToString { "${it.title} (${it.id})" })
        println("Catálogo, página 1: " + provider.getTvShows(1).joinToString { "${it.title} (${it.id})" })
        // return@runBlocking with the Unit from println ends the run early, and the test still
        // passes.
        val found = results.firstOrNull() ?: return@runBlocking println("No se encontraron resultados para '$query'")

        val show = provider.getTvShow(found.id)
        // released and rating may be null; the safe call then prints null instead of throwing.
        println("Serie: ${show.title}, ${show.released?.get(Calendar.YEAR)}, valoración ${show.rating}, " +
            "géneros ${show.genres.joinToString { it.name }}, póster ${show.poster}")
        println("Sinopsis: ${show.overview}")
        println("Temporadas: " + show.seasons.joinToString { "${it.title} (${it.id})" })
        println("Similares: " + show.similar.joinToString { it.title })
        val season = show.seasons.firstOrNull() ?: return@runBlocking println("La serie no tiene temporadas")

        val episodes = provider.getEpisodesBySeason(season.id)
        episodes.forEach { println("${season.title}, episodio ${it.number}: ${it.title} (${it.id})") }
        val episode = episodes.firstOrNull() ?: return@runBlocking println("La temporada no tiene episodios")

        // Each server is tried on its own: a failing getVideo prints its message and the loop goes
        // on.
        provider.getServers(episode.id, Video.Type.EPISODE).forEach { server ->
            val video = try {
                provider.getVideo(server).source
            } catch (e: Exception) {
                "error: ${e.message}"
            }
            println("Servidor ${server.name} (${server.id}): $video")
        }
    }
}
