// Stand-in for the app's API server: answers ApiService from a data file, and /files/ from files/.
package apistub

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

fun main(args: Array<String>) = println(start(args[0].toInt(), File(args[1])))

/** Starts the server on [port] (0: a free one) and returns its base URL. */
fun start(port: Int, dataFile: File): String {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base = "http://127.0.0.1:${server.address.port}/"
    val data = Gson().fromJson(dataFile.readText().replace("\"/files/", "\"${base}files/"), JsonObject::class.java)
    server.createContext("/") { exchange ->
        val path = exchange.requestURI.path
        val params = form(exchange.requestURI.rawQuery) + form(exchange.requestBody.reader().readText())
        val (kind, endpoint) = path.removePrefix("/api/").split('/') + ""
        val list = data[kind] as? JsonObject
        val answer = when {
            path == "/api/app/login" -> if (data["users"].asJsonArray.contains(Gson().toJsonTree(params))) {
                reply(1, "登录成功", null)
            } else reply(0, "账号或密码错误", null)
            path == "/api/ad" -> reply(1, "ok", byWeigh(data["ads"]) { it["page_key"].asString == params["page"] }.firstOrNull())
            list == null -> null
            endpoint == "category" -> reply(1, "ok", byWeigh(list["category"]) { true })
            endpoint == "list" -> {
                val items = byWeigh(list["list"]) { it["category_id"].asString == params["category_id"] }
                val page = params.getValue("page").toInt()
                val limit = params.getValue("limit").toInt()
                val shown = items.drop((page - 1) * limit).take(limit)
                reply(1, "ok", mapOf("total" to items.size, "page" to page, "limit" to limit, "list" to shown))
            }
            else -> null
        }
        val body = answer?.toByteArray()
            ?: File(dataFile.parentFile, "files/" + File(path).name).takeIf { path.startsWith("/files/") && it.isFile }?.readBytes()
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        exchange.responseBody.use { it.write(body ?: ByteArray(0)) }
    }
    server.start()
    return base
}

private fun reply(code: Int, msg: String, data: Any?) = Gson().toJson(
    mapOf("code" to code, "msg" to msg, "time" to (System.currentTimeMillis() / 1000).toString(), "data" to data)
)

private fun byWeigh(items: JsonElement, keep: (JsonObject) -> Boolean) =
    items.asJsonArray.map { it.asJsonObject }.filter(keep).sortedByDescending { it["weigh"].asInt }

private fun form(text: String?) = text.orEmpty().split('&').filter { '=' in it }
    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
