// Stand-in for the servers that LoginActivity calls, which can't be had here: the app server at
// appserver.example (page=app_info, page=login_submitter) and api.ipify.org (the caller's address).
// It answers HTTPS on 127.0.0.1:443 with keystore.p12; the JVM finds it through -Djdk.net.hosts.file=stubs/hosts.
// Users come from users.txt, app info by web_id from apps.txt.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class AppServer(dir: File = File("stubs")) {

    //web_id -> the app info that page=app_info answers
    val apps = rows(File(dir, "apps.txt")).associate {
        it[0] to mutableMapOf("android_version" to it[1], "android_link" to it[2], "domain" to it[3], "new_tab" to it[4].split(","))
    }.toMutableMap()
    //username -> password, status, user_id
    val users = rows(File(dir, "users.txt")).associate { it[0] to it.drop(1) }
    //failed logins in a row, by username
    val fails = HashMap<String, Int>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "keystore.p12").inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/") { answer(it) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        val page = form(ex.requestURI.rawQuery)["page"]
        val post = form(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val json = when {
            // The address given back is the one the request came from, a loopback address here,
            // whereas api.ipify.org gives the caller's public address; the answer is also JSON
            // whatever the query, whereas that service gives plain text unless the query asks for
            // format=json.
            ex.requestHeaders.getFirst("Host").startsWith("api.ipify.org") -> mapOf("ip" to ex.remoteAddress.address.hostAddress)
            page == "app_info" -> apps[post["web_id"]]?.let { mapOf("code" to "1", "data" to it) } ?: mapOf("code" to "0")
            page == "login_submitter" -> login(post)
            else -> null
        }
        val bytes = Gson().toJson(json).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(if (json == null) 404 else 200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun login(post: Map<String, String>): Map<String, Any> {
        val name = post["username"].orEmpty()
        val password = post["password"].orEmpty()
        val user = users[name]
        val msg = when {
            name.isEmpty() || password.isEmpty() -> "-3"
            (fails[name] ?: 0) >= 3 -> "-4"
            user == null || user[0] != password -> { fails[name] = (fails[name] ?: 0) + 1; "-2" }
            user[1] == "suspended" -> "-1"
            else -> {
                fails.remove(name)
                val data = mapOf("useracc" to name, "password" to password, "session_id" to UUID.randomUUID().toString(), "user_id" to user[2])
                return mapOf("code" to "1", "msg" to "", "data" to data)
            }
        }
        return mapOf("code" to "0", "msg" to msg)
    }

    private fun form(text: String?) = text.orEmpty().split("&").filter { "=" in it }.associate {
        val (k, v) = it.split("=", limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun rows(file: File) = file.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.trim().split(Regex("\\s+")) }
}
