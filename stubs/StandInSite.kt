// Stand-in for the cartoon site, ok.ru and other video hosts, none of which can be reached here.
// It serves their pages on this machine from a catalogue (catalog.json beside this file), with the
// markup that LacartoonsProvider reads.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class StandInSite(catalog: File) {
    private val root = Json.parseToJsonElement(catalog.readText()).jsonObject
    private val perPage = root.int("perPage")
    private val shows = root.list("shows")
    private val episodes = shows.flatMap { it.list("seasons").flatMap { s -> s.list("episodes") } }

    fun start(): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            if (exchange.requestURI.toString() in unreachable) exchange.close() else exchange.use { reply(it, page(it)) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    private fun reply(exchange: HttpExchange, html: String?) {
        val bytes = (html ?: "Not found").toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(if (html == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun page(exchange: HttpExchange): String? {
        val path = exchange.requestURI.path
        val id = path.substringAfterLast('/').toIntOrNull()
        val host = exchange.requestHeaders.getFirst("Host")
        return when {
            path == "/" -> listPage(query(exchange.requestURI.rawQuery))
            path.startsWith("/serie/capitulo/") -> episode(id)?.let { e ->
                (if ("okru" in e) "<iframe src=\"http://$host/okru/videoembed/$id\"></iframe>" else "") +
                    (if ("video" in e) "<iframe src=\"http://$host/embed/$id\"></iframe>" else "")
            }
            path.startsWith("/serie/") -> shows.find { it.int("id") == id }?.let(::showPage)
            path.startsWith("/okru/videoembed/") -> episode(id)?.get("okru")?.let { sources ->
                val metadata = JsonObject(mapOf("videos" to sources)).toString()
                val options = JsonObject(mapOf("flashvars" to JsonObject(mapOf("metadata" to JsonPrimitive(metadata)))))
                "<div data-options=\"${options.toString().replace("&", "&amp;").replace("\"", "&quot;")}\"></div>"
            }
            path.startsWith("/embed/") -> episode(id)?.get("video")?.let { "<video controls><source src=\"${it.text()}\"></video>" }
            else -> null
        }
    }

    private fun listPage(params: Map<String, String>): String {
        val page = params["page"]?.toIntOrNull() ?: 1
        val found = shows.filter { show ->
            params["Categoria_id"]?.let { it == show.text("category") } ?: true &&
                params["Titulo"]?.let { show.text("title").contains(it, ignoreCase = true) } ?: true
        }
        return cards(found.drop((page - 1) * perPage).take(perPage))
    }

    private fun showPage(show: JsonObject): String {
        val seasons = show.list("seasons").joinToString("") { season ->
            "<div class=\"estilo-temporada\">Temporada ${season.text("number")}</div><div class=\"episodio-panel\"><ul>" +
                season.list("episodes").joinToString("") {
                    "<li><a href=\"/serie/capitulo/${it.text("id")}\"><span>Capitulo ${it.text("number")}</span> ${esc(it.text("title"))}</a></li>"
                } + "</ul></div>"
        }
        val related = show["related"]!!.jsonArray.map { r -> shows.first { it.int("id") == r.jsonPrimitive.int } }
        val id = show.text("id")
        return "<h2 class=\"subtitulo-serie-seccion\">${esc(show.text("title"))}</h2><img src=\"/portadas/$id.jpg\">" +
            "<img class=\"fondo-serie-seccion\" src=\"/fondos/$id.jpg\"><div class=\"informacion-serie-seccion\">" +
            "<p>Reseña: <span>${esc(show.text("review"))}</span></p><p>Año: <span>${show.text("year")}</span></p>" +
            "<p>Valoración: <span>${show.text("rating")}</span></p></div>" +
            "<a class=\"marcador-cartoon\" href=\"/?Genero=${esc(show.text("genre"))}\">${esc(show.text("genre"))}</a>" +
            seasons + "<div class=\"series-relacionadas\">${cards(related)}</div>"
    }

    private fun cards(list: List<JsonObject>) = "<div class=\"conjuntos-series\">" + list.joinToString("") {
        "<a href=\"/serie/${it.text("id")}\"><div class=\"serie\"><img src=\"/portadas/${it.text("id")}.jpg\">" +
            "<div class=\"informacion-serie\"><p class=\"nombre-serie\">${esc(it.text("title"))}</p></div></div></a>"
    } + "</div>"

    private fun episode(id: Int?) = episodes.find { it.int("id") == id }

    private fun query(raw: String?) = raw.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun JsonElement.text() = jsonPrimitive.content
    private fun JsonObject.text(key: String) = get(key)!!.text()
    private fun JsonObject.int(key: String) = get(key)!!.jsonPrimitive.int
    private fun JsonObject.list(key: String) = (get(key) as JsonArray).map { it.jsonObject }

    companion object {
        /** Requests (path and query) that the stand-in answers by dropping the connection, as a failing host does. */
        val unreachable = mutableSetOf<String>()

        /** Starts the stand-in with the given catalogue and points the provider at it, unless lacartoons.url is set. */
        fun serveUnlessSet(catalog: String) {
            if (System.getProperty("lacartoons.url") == null) {
                System.setProperty("lacartoons.url", StandInSite(File(catalog)).start())
            }
        }
    }
}
