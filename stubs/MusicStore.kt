// Stand-in for the music store: /search?q= answers a page whose __NEXT_DATA__ JSON lists the tracks
// of catalog.tsv (track name, artists, release image) that share a word with the query, and
// /image_size/WxH/RRGGBB.png serves each cover, a solid colour at the size that its address gives.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.Normalizer
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class MusicStore(catalog: File) {
    private class Track(val name: String, val artists: List<String>, val image: String)

    private val tracks = catalog.readLines().filter { it.isNotBlank() }.map { line ->
        val (name, artists, image) = line.split('\t')
        Track(name, artists.split(", "), image)
    }

    private fun words(text: String) = Normalizer.normalize(text, Normalizer.Form.NFKD)
        .replace("\\p{Mn}+".toRegex(), "").lowercase().split("[^a-z0-9]+".toRegex()).filter { it.isNotEmpty() }.toSet()

    fun search(ex: HttpExchange) {
        val wanted = words(ex.query("q").orEmpty())
        if (wanted.isEmpty()) return ex.reply(400, "text/html", "<html><body>Nothing to search for</body></html>".toByteArray())
        val found = JSONArray()
        tracks.filter { t -> words(t.name + " " + t.artists.joinToString(" ")).any { it in wanted } }.forEach { t ->
            found.put(JSONObject()
                .put("track_name", t.name)
                .put("artists", JSONArray(t.artists.map { JSONObject().put("artist_name", it) }))
                .put("release", JSONObject().put("release_image_uri", t.image)))
        }
        val query = JSONObject().put("state", JSONObject().put("data", JSONObject().put("tracks", JSONObject().put("data", found))))
        val next = JSONObject().put("props", JSONObject().put("pageProps",
            JSONObject().put("dehydratedState", JSONObject().put("queries", JSONArray().put(query)))))
        val page = "<html><head><script id=\"__NEXT_DATA__\" type=\"application/json\">$next</script></head><body></body></html>"
        ex.reply(200, "text/html; charset=utf-8", page.toByteArray())
    }

    fun image(ex: HttpExchange) {
        val match = Regex("/image_size/(\\d+)x(\\d+)/([0-9a-f]{6})\\.png").matchEntire(ex.requestURI.path)
            ?: return ex.reply(404, "text/html", "<html><body>Not found</body></html>".toByteArray())
        val (w, h, colour) = match.destructured
        val image = BufferedImage(w.toInt(), h.toInt(), BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(colour.toInt(16)); fillRect(0, 0, image.width, image.height) }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }
        ex.reply(200, "image/png", png.toByteArray())
    }
}
