// Stand-in for the cashier backend that base_url names, which can't be had here: a small HTTP server
// on this machine that answers the app's endpoints from its own shops, users and desks, issues and
// forgets tokens, and records desk bindings. Run it alone with main(), or start() it from the tests.
package backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object Backend {
    class Account(val name: String, val password: String, val shopIds: List<String>)
    class Session(val account: Account, val shopId: String, val role: Any?)

    private val gson = Gson()
    private val shops = mapOf("1" to "东门店", "2" to "西门店")
    private val desks = mapOf("1" to listOf(101 to "A1", 102 to "A2"), "2" to listOf(201 to "B1", 202 to "B2", 203 to "B3"))
    private val accounts = listOf(Account("zhang", "zhang123", listOf("1")), Account("li", "li123", listOf("1", "2")))
    val sessions = ConcurrentHashMap<String, Session>()
    val bindings = ConcurrentHashMap<String, Int>()

    fun start(port: Int = 8377) = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange ->
            val body = gson.fromJson(exchange.requestBody.reader(), Map::class.java) ?: emptyMap<Any, Any>()
            val reply = gson.toJson(answer(exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"), body)).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }

    private fun answer(path: String, authorization: String?, body: Map<*, *>): Map<String, Any?> {
        val deskList = Regex("/api/shop/([^/]+)/desk/list").matchEntire(path)
        val token = (body["token"] ?: authorization) as String?
        val session = token?.let { sessions[it] }
        return when {
            path == "/api/auth/login" -> {
                val shopId = body["bindShopId"]
                val account = accounts.find { it.name == body["name"] && it.password == body["password"] }
                if (account == null || shopId !in account.shopIds) return failure("用户名、密码或店铺错误")
                val issued = UUID.randomUUID().toString()
                sessions[issued] = Session(account, shopId as String, body["role"])
                val shopList = account.shopIds.map { mapOf("id" to it, "name" to shops[it]) }
                success(mapOf("token" to issued, "user" to mapOf("name" to account.name, "shopList" to shopList)))
            }
            session == null -> failure("未登录")
            path == "/api/auth/tokenType" -> success(session.role)
            path == "/api/auth/logout" -> {
                sessions.remove(token)
                success(null)
            }
            deskList != null -> {
                val shopId = deskList.groupValues[1]
                if (shopId !in session.account.shopIds) return failure("无权访问该店铺")
                success(desks[shopId]!!.map { (id, name) -> mapOf("id" to id, "name" to name) })
            }
            path == "/api/auth/bind/desk" -> {
                val deskId = (body["deskId"] as? Number)?.toInt()
                if (desks[session.shopId]!!.none { it.first == deskId }) return failure("桌台不存在")
                bindings[token] = deskId!!
                success(deskId)
            }
            else -> failure("未知接口")
        }
    }

    private fun success(data: Any?) = mapOf("err" to 0, "data" to data)

    private fun failure(message: String) = mapOf("err" to 1, "message" to message)

    @JvmStatic
    fun main(args: Array<String>) {
        println("backend stand-in on port ${start().address.port}")
    }
}
