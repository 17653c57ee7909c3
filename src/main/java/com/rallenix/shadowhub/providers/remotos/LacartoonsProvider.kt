/*
 * Scrapes a Spanish cartoon site into the app's category, show, season, episode and video models.
 * Every page request goes through one Retrofit service that turns HTML into a Jsoup Document, and
 * the show cards are read with the same selectors on each listing page. Seasons and episodes are
 * linked by a season id that holds the show path plus the season's position on the show page.
 * Playback first lists the iframes on an episode page as servers, then resolves a server either
 * through the Okru parser here or through the shared Extractor. Scraping methods log failures and
 * return empty or placeholder results, but getVideo lets its errors reach the caller.
 */
package com.rallenix.shadowhub.providers.remotos

import android.util.Log
import com.rallenix.retrofit_jsoup.converter.JsoupConverterFactory
import com.rallenix.shadowhub.adapters.AppAdapter
import com.rallenix.shadowhub.extractors.Extractor
import com.rallenix.shadowhub.models.Category
import com.rallenix.shadowhub.models.Episode
import com.rallenix.shadowhub.models.Genre
import com.rallenix.shadowhub.models.Movie
import com.rallenix.shadowhub.models.People
import com.rallenix.shadowhub.models.Season
import com.rallenix.shadowhub.models.TvShow
import com.rallenix.shadowhub.models.Video
import com.rallenix.shadowhub.models.remotos.lacartoons.OkruPayload
import com.rallenix.shadowhub.models.remotos.lacartoons.OkruVideoResponse
import com.rallenix.shadowhub.providers.Provider
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.nodes.Document
import retrofit2.Retrofit
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url

object LacartoonsProvider : Provider {

    override val name = "Lacartoons"
    /**
     * A system property can override the site root. Each request builds its absolute URL from this
     * value, and root-relative image paths are prefixed with imageBaseUrl instead.
     */
    override val baseUrl: String = System.getProperty("lacartoons.url", "https://www.lacartoons.com")
    private val imageBaseUrl = "https://lacartoons.com"
    override val language = "es"
    override val logo = "https://lacartoons.com/favicon.ico"

    /**
     * One client is shared by the Retrofit service and the direct Okru request, so both use the
     * same 30-second limits.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val service: LacartoonsService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(JsoupConverterFactory.create())
        .client(client)
        .build()
        .create(LacartoonsService::class.java)

    /**
     * Okru's JSON has more fields than the payload classes declare, and this setting stops those
     * extra keys from failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private interface LacartoonsService {
        /**
         * The response is wrapped in Response, so a non-2xx reply yields a null body instead of an
         * exception. The browser User-Agent is sent on each call unless a caller overrides it.
         */
        @GET
        suspend fun getPage(
            @Url url: String,
            @Header("User-Agent") userAgent: String = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/117.0.0.0 Safari/537.36"
        ): Response<Document>
    }

    // ===============================================================
    // == FUNCIONES REQUERIDAS POR LA CLASE 'Provider' ===========
    // ===============================================================

    override suspend fun getHome(): List<Category> = try {
        // The three listing pages are fetched at the same time. If any request throws, the scope
        // cancels the other requests and the catch below returns an empty home screen, not a
        // partial one.
        coroutineScope {
            val categoriesToFetch = listOf(
                "Nickelodeon" to baseUrl + "/?Categoria_id=1",
                "Cartoon Network" to baseUrl + "/?Categoria_id=2",
                "Disney" to baseUrl + "/?Categoria_id=5"
            )

            val deferreds = categoriesToFetch.map { (name, url) ->
                async { name to service.getPage(url).body() }
            }

            val categories = mutableListOf<Category>()
            // awaitAll keeps the order of the input list, so categories appear in the order given
            // above and not in the order the requests finish.
            deferreds.awaitAll().forEach { (categoryName, doc) ->
                if (doc != null) {
                    val tvShows = doc.select(".conjuntos-series a").mapNotNull { element ->
                        val url = element.attr("href")
                        // A missing image or title becomes an empty string, so the card is still
                        // built. A path such as "/img/x.jpg" gets imageBaseUrl put in front, while
                        // absolute URLs are kept as they are.
                        val posterUrl = element.selectFirst(".serie img")?.attr("src") ?: ""
                        val title = element.selectFirst(".serie .informacion-serie .nombre-serie")?.text()?.trim() ?: ""
                        TvShow(
                            id = url,
                            title = title,
                            poster = if (posterUrl.startsWith("/")) "$imageBaseUrl$posterUrl" else posterUrl
                        )
                    }
                    // A page that loads but has no matching cards adds no category, so it does not
                    // show up as an empty row.
                    if (tvShows.isNotEmpty()) {
                        categories.add(Category(name = categoryName, list = tvShows))
                    }
                }
            }
            categories
        }
    } catch (e: Exception) {
        Log.e("LacartoonsProvider", "Excepción en getHome: ${e.message}")
        emptyList()
    }

    override suspend fun search(query: String, page: Int): List<AppAdapter.Item> {
        // The site search is read as a single page, so a request for page 2 or later returns
        // nothing.
        if (page > 1) return emptyList()
        return try {
            // URLEncoder encodes a space as "+", so a query of "ben 10" is sent as Titulo=ben+10.
            val response = service.getPage("$baseUrl/?utf8=\u2713&Titulo=${URLEncoder.encode(query, "UTF-8")}")
            val doc = response.body() ?: return emptyList()

            doc.select(".conjuntos-series a").mapNotNull { element ->
                val url = element.attr("href")
                val posterUrl = element.selectFirst(".serie img")?.attr("src") ?: ""
                val title = element.selectFirst(".serie .informacion-serie .nombre-serie")?.text()?.trim() ?: ""
                TvShow(
                    id = url,
                    title = title,
                    poster = if (posterUrl.startsWith("/")) "$imageBaseUrl$posterUrl" else posterUrl
                )
            }
        } catch (e: Exception) {
            Log.e("LacartoonsProvider", "Excepción en search: ${e.message}")
            emptyList()
        }
    }

    override suspend fun getMovies(page: Int): List<Movie> {
        return emptyList()
    }

    override suspend fun getTvShows(page: Int): List<TvShow> {
        return try {
            // The page number goes to the site unchanged, and a page past the last one gives
            // whatever card list the site returns, possibly none.
            val response = service.getPage("$baseUrl/?page=$page")
            val doc = response.body() ?: return emptyList()

            doc.select(".conjuntos-series a").mapNotNull { element ->
                val url = element.attr("href")
                val posterUrl = element.selectFirst(".serie img")?.attr("src") ?: ""
                val title = element.selectFirst(".serie .informacion-serie .nombre-serie")?.text()?.trim() ?: ""
                TvShow(id = url, title = title, poster = if (posterUrl.startsWith("/")) "$imageBaseUrl$posterUrl" else posterUrl)
            }
        } catch (e: Exception) {
            Log.e("LacartoonsProvider", "Excepción en getTvShows: ${e.message}")
            emptyList()
        }
    }

    override suspend fun getTvShow(id: String): TvShow {
        return try {
            // Show ids come from card hrefs and can be absolute or root-relative. Anything that
            // does not start with "http" is appended to baseUrl.
            val fullUrl = if (id.startsWith("http")) id else baseUrl + id
            val response = service.getPage(fullUrl)
            // A failed load returns a placeholder show with an error title rather than throwing,
            // and the catch below does the same.
            val doc = response.body() ?: return TvShow(id = id, title = "Error al cargar la página")

            val title = doc.selectFirst(".subtitulo-serie-seccion")?.ownText() ?: ""
            val synopsis = doc.selectFirst(".informacion-serie-seccion > p:contains(Reseña) span")?.text()
            val posterUrl = doc.select("img").find { it.attr("src").contains("/portadas/") }?.attr("src") ?: ""
            val bannerUrl = doc.selectFirst("img.fondo-serie-seccion")?.attr("src") ?: ""
            // The year is taken from the span inside the info paragraph whose text starts with
            // "Año:". Text that is not a plain integer leaves released null.
            val yearText = doc.select(".informacion-serie-seccion p").find { it.text().startsWith("Año:") }?.selectFirst("span")?.text()
            // Only the YEAR field is set, so the other Calendar fields keep the current date and
            // time. For example, "2005" gives 2005 with today's month and day.
            val year = yearText?.toIntOrNull()?.let { Calendar.getInstance().apply { set(Calendar.YEAR, it) } }
            val rating = doc.selectFirst(".informacion-serie-seccion > p:contains(Valoración) span")?.text()?.toDoubleOrNull()
            val genres = doc.selectFirst(".marcador-cartoon")?.let { genreElement -> listOf(Genre(id = genreElement.attr("href"), name = genreElement.text())) } ?: emptyList()

            // The season id stores the position in document order before the list is reversed.
            // getEpisodesBySeason uses that position to pick the matching .episodio-panel, so the
            // panels must appear in the same order as the season headings.
            val seasons = doc.select(".estilo-temporada").mapIndexed { index, seasonElement ->
                val seasonNumber = seasonElement.ownText().filter { it.isDigit() }.toIntOrNull() ?: (index + 1)
                Season(id = "$id-season-$index", number = seasonNumber, title = seasonElement.ownText().trim())
            }.reversed()

            val similarShows = doc.select(".series-relacionadas .conjuntos-series a").mapNotNull { element ->
                val url = element.attr("href")
                val posterUrl = element.selectFirst(".serie img")?.attr("src") ?: ""
                val title = element.selectFirst(".serie .informacion-serie .nombre-serie")?.text()?.trim() ?: ""
                TvShow(
                    id = url,
                    title = title,
                    poster = if (posterUrl.startsWith("/")) "$imageBaseUrl$posterUrl" else posterUrl
                )
            }

            TvShow(
                id = id,
                title = title,
                overview = synopsis,
                poster = if (posterUrl.startsWith("/")) "$imageBaseUrl$posterUrl" else posterUrl,
                banner = if (bannerUrl.startsWith("/")) "$imageBaseUrl$bannerUrl" else bannerUrl,
                seasons = seasons,
                genres = genres,
                similar = similarShows
            ).apply {
                this.released = year
                this.rating = rating
            }
        } catch (e: Exception) {
            Log.e("LacartoonsProvider", "Excepción en getTvShow: ${e.message}")
            TvShow(id = id, title = "Error: ${e.message}")
        }
    }

    override suspend fun getEpisodesBySeason(seasonId: String): List<Episode> {
        return try {
            // Splits an id built by getTvShow, such as "/serie/x-season-2", into the show path
            // "/serie/x" and the index 2. A missing or non-numeric index throws, and the catch
            // returns an empty list.
            val showId = seasonId.substringBefore("-season-")
            val seasonIndex = seasonId.substringAfter("-season-").toInt()
            val fullUrl = if (showId.startsWith("http")) showId else baseUrl + showId

            val response = service.getPage(fullUrl)
            val doc = response.body() ?: return emptyList()

            // An index past the last panel gives null, so the result is empty instead of an error.
            doc.select(".episodio-panel").getOrNull(seasonIndex)?.let { seasonPanel ->
                seasonPanel.select("ul > li > a").map { epElement ->
                    val url = epElement.attr("href")
                    // The episode number is made of the digits in the link's span, and 0 is used
                    // when there are none. The title is only the link's own text, without the
                    // span.
                    val number = epElement.selectFirst("span")?.text()?.filter { it.isDigit() }?.toIntOrNull() ?: 0
                    val title = epElement.ownText().trim()
                    Episode(id = url, number = number, title = title)
                }
            } ?: emptyList()
        } catch (e: Exception) {
            Log.e("LacartoonsProvider", "Excepción en getEpisodesBySeason: ${e.message}")
            emptyList()
        }
    }

    override suspend fun getGenre(id: String, page: Int): Genre {
        throw Exception("Función no implementada para este proveedor")
    }

    override suspend fun getMovie(id: String): Movie {
        throw Exception("Función no implementada para este proveedor")
    }

    override suspend fun getServers(id: String, videoType: Video.Type): List<Video.Server> {
        return try {
            val fullUrl = if (id.startsWith("http")) id else baseUrl + id
            val response = service.getPage(fullUrl)
            val doc = response.body() ?: return emptyList()
            // Each iframe with a non-blank src becomes one server, and its URL is kept as the
            // server id for getVideo.
            doc.select("iframe").mapNotNull { iframe ->
                val serverUrl = iframe.attr("src")
                if (serverUrl.isBlank()) return@mapNotNull null
                val serverName = try {
                    URL(serverUrl).host.replaceFirst("www.", "").substringBefore(".").replaceFirstChar(Char::titlecase)
                } catch (e: Exception) {
                    "Servidor"
                }
                Video.Server(id = serverUrl, name = serverName)
            }
        } catch (e: Exception) {
            Log.e("LacartoonsProvider", "Excepción en getServers: ${e.message}")
            emptyList()
        }
    }

    override suspend fun getVideo(server: Video.Server): Video {
        val url = server.id

        // Routing is a substring test on the whole URL, so any address containing "ok.ru" or
        // "okru" goes to the Okru parser and everything else goes to the generic Extractor.
        if (url.contains("ok.ru") || url.contains("okru")) {
            return extractOkru(url)
        }

        return Extractor.extract(url, server)
            ?: throw Exception("El extractor genérico no pudo resolver el video para: $url")
    }

    private suspend fun extractOkru(url: String): Video {
        return try {
            // execute() blocks the thread, so the request and parsing run on the IO dispatcher.
            withContext(Dispatchers.IO) {
                val html = client.newCall(Request.Builder().url(url).build()).execute().body?.string()
                    ?: throw Exception("El cuerpo de la respuesta de Okru es nulo")

                // The JSON sits HTML-escaped in the data-options attribute, so &quot; and &amp; are
                // turned back into a quote and an ampersand. A page without the attribute leaves an
                // empty string, so decoding throws.
                val dataOptions = html.substringAfter("data-options=\"", "").substringBefore("\"")
                    .replace("&quot;", "\"").replace("&amp;", "&")

                val options = json.decodeFromString<OkruPayload>(dataOptions)
                // The metadata field inside flashvars is itself a JSON string, so it is decoded a
                // second time to get the list of video sources.
                val metadata = json.decodeFromString<OkruVideoResponse>(options.flashvars.metadata)

                // The preference order is hd, then sd, then low, and then the first entry of any
                // other name. lastOrNull takes the last entry with a matching name when several
                // share it.
                val bestQuality = metadata.videos.lastOrNull { it.name == "hd" }
                    ?: metadata.videos.lastOrNull { it.name == "sd" }
                    ?: metadata.videos.lastOrNull { it.name == "low" }
                    ?: metadata.videos.firstOrNull()
                    ?: throw Exception("No se encontraron fuentes de video en Okru")

                Video(source = bestQuality.url)
            }
        } catch (e: Exception) {
            // Unlike the scraping methods, the error is logged and then rethrown, so getVideo
            // callers see the failure.
            Log.e("LacartoonsProvider", "[Okru] Excepción: ${e.message}")
            throw e
        }
    }

    override suspend fun getPeople(id: String, page: Int): People {
        throw Exception("Función no implementada para este proveedor")
    }
}
