/*
 * Calls each provider screen and asserts the exact values it must give, from category order and
 * page slicing to season order, episode panels, server discovery and video choice.
 * StandInSite.unreachable is static state shared by all tests, so any test that adds to it must
 * clear it afterwards.
 */
package com.rallenix.shadowhub

import com.rallenix.shadowhub.models.TvShow
import com.rallenix.shadowhub.models.Video
import com.rallenix.shadowhub.providers.remotos.LacartoonsProvider as provider
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInSite

/** Calls LacartoonsProvider as the app does, against the stand-in site with the shipped catalogue. */
@RunWith(RobolectricTestRunner::class)
class LacartoonsProviderTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIn() = StandInSite.serveUnlessSet("stubs/catalog.json")
    }

    /**
     * A getter, so baseUrl is read on each use rather than once when the test instance is built.
     */
    private val base get() = provider.baseUrl

    /**
     * Casts each item to TvShow; an item of another kind fails the test with ClassCastException.
     */
    private fun titles(list: List<Any>) = list.map { (it as TvShow).title }

    /**
     * Builds the episode path from a number and blocks, so tests that are not wrapped in
     * runBlocking can use it too.
     */
    private fun servers(episode: Int) = runBlocking { provider.getServers("/serie/capitulo/$episode", Video.Type.EPISODE) }

    @Test
    fun homeKeepsCategoryOrderLeavesEmptyOnesOutAndPrefixesPosters() = runBlocking {
        val home = provider.getHome()
        // Only these two names are expected, in this order; per the test name, categories without
        // shows are dropped.
        assertEquals(listOf("Nickelodeon", "Cartoon Network"), home.map { it.name })
        assertEquals(listOf("Hora de Aventura", "Las Chicas Superpoderosas"), titles(home[1].list))
        // Whole-object equality covers constructor fields only, so released and rating play no
        // part here, while the poster must be absolute.
        assertEquals(TvShow("/serie/1", "Bob Esponja", poster = "https://lacartoons.com/portadas/1.jpg"), home[0].list[0])
    }

    @Test
    fun homeIsEmptyWhenACategoryPageFails() = runBlocking {
        // Drops the connection for this one listing request; the whole home is then expected
        // empty, not just that category.
        StandInSite.unreachable += "/?Categoria_id=5"
        try {
            assertEquals(emptyList<Any>(), provider.getHome())
        } finally {
            StandInSite.unreachable.clear()
        }
    }

    @Test
    fun searchFindsByTitleAndGivesNothingFromPageTwo() = runBlocking {
        assertEquals(listOf("Bob Esponja"), titles(provider.search("ESPONJA", 1)))
        // With a single match, the slice for page two is empty.
        assertEquals(emptyList<Any>(), provider.search("ESPONJA", 2))
    }

    @Test
    fun catalogueGivesTheShowsOfTheAskedPage() = runBlocking {
        // Expects the second page's slice only, so the page argument must reach the listing
        // request.
        assertEquals(listOf("Hora de Aventura", "Las Chicas Superpoderosas"), titles(provider.getTvShows(2)))
    }

    @Test
    fun showReadsItsPageWithSeasonsLastFirst() = runBlocking {
        val show = provider.getTvShow("/serie/1")
        assertEquals("Bob Esponja", show.title)
        assertEquals("Una esponja vive bajo el mar.", show.overview)
        assertEquals("https://lacartoons.com/fondos/1.jpg", show.banner)
        // The year arrives as a Calendar, and only its YEAR field is checked.
        assertEquals(1999, show.released?.get(Calendar.YEAR))
        assertEquals(8.5, show.rating)
        assertEquals(listOf("Comedia"), show.genres.map { it.name })
        // Season numbers come descending, last season first.
        assertEquals(listOf(2, 1), show.seasons.map { it.number })
        assertEquals(listOf("Los Padrinos Mágicos", "Hora de Aventura"), titles(show.similar))
    }

    @Test
    fun unknownShowGivesTheErrorShow() = runBlocking {
        // An id the site does not know gives a show carrying the error title instead of an
        // exception.
        assertEquals("Error al cargar la página", provider.getTvShow("/serie/99").title)
    }

    @Test
    fun eachSeasonIdGivesTheEpisodesOfItsOwnPanel() = runBlocking {
        // Seasons keep getTvShow's descending order, so episodes[0] holds season 2's panel and
        // episodes[1] season 1's.
        val episodes = provider.getTvShow("/serie/1").seasons.map { provider.getEpisodesBySeason(it.id) }
        assertEquals(listOf("/serie/capitulo/201", "/serie/capitulo/202", "/serie/capitulo/203"), episodes[0].map { it.id })
        assertEquals(listOf(1 to "Se busca ayudante", 2 to "El vigilante"), episodes[1].map { it.number to it.title })
        // A season id that matches no panel gives an empty list rather than an error.
        assertEquals(emptyList<Any>(), provider.getEpisodesBySeason("/serie/1-season-x"))
    }

    @Test
    fun serversAreTheEpisodeIframesNamedAfterTheirHost() {
        val servers = servers(201)
        // Episode 201 has two iframes, the ok.ru one first and the generic embed second, both
        // absolute against base.
        assertEquals(listOf("$base/okru/videoembed/201", "$base/embed/201"), servers.map { it.id })
        // Both iframes point at the single host in base, so both servers get the same name.
        assertEquals(listOf("127", "127"), servers.map { it.name })
    }

    @Test
    fun videoComesFromOkruOrTheExtractor() = runBlocking {
        // The first server goes through the ok.ru reader and the second through Extractor, in
        // server order.
        assertEquals(listOf("https://okcdn.example/201-low.mp4", "$base/videos/201.mp4"), servers(201).map { provider.getVideo(it).source })
    }

    @Test
    fun okruPrefersHdThenSdThenLowThenTheFirst() = runBlocking {
        // Each of these episodes has exactly one server, hence single(); by the test name, 202's
        // mobile link means none of hd, sd or low was offered, and 101 keeps its query string.
        val sources = listOf(101, 102, 202).map { provider.getVideo(servers(it).single()).source }
        assertEquals(listOf("https://okcdn.example/101-hd.mp4?expires=1&ip=2", "https://okcdn.example/102-sd.mp4", "https://okcdn.example/202-mobile.mp4"), sources)
    }

    @Test
    fun videoFailsWhereThePageHoldsNone() {
        // An ok.ru embed page that yields nothing to read must make getVideo throw.
        assertThrows(Exception::class.java) { runBlocking { provider.getVideo(Video.Server("$base/okru/videoembed/99", "Okru")) } }
        // A show page holds no video tag, so the extractor path finds nothing and getVideo is
        // expected to throw with this message.
        val error = assertThrows(Exception::class.java) { runBlocking { provider.getVideo(Video.Server("$base/serie/1", "Otro")) } }
        assertEquals("El extractor genérico no pudo resolver el video para: $base/serie/1", error.message)
    }
}
