// Stand-in for the app's REST backend (data/network/ApiService.kt), which can't be reached here: a small
// HTTP server on this machine. Users, unlocks and transactions live in memory; settings, packages and
// templates come from backend-data.json beside this file. The AI renderer behind api/images/generate
// can't be had: the uploaded photo is kept and served back as the result. Instagram can't be had either:
// a post or reel link gets a plain placeholder file served here.
package com.cymetia.imehubai.stubs

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.time.LocalDate
import javax.imageio.ImageIO
import okhttp3.MultipartReader
import okio.buffer
import okio.source

class BackendServer(port: Int, dataFile: File = File("stubs/backend/backend-data.json")) {
    private class Account(val id: Int, val email: String, val password: String, val name: String, var credits: Int, val referralCode: String, val referredBy: String?, var rewardDay: LocalDate? = null)
    private class Reply(val code: Int, val body: Any?, val bytes: ByteArray? = null)

    private val gson = Gson()
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val templates = data.getAsJsonArray("templates").map { it.asJsonObject }
    private val packages = data.getAsJsonArray("packages").map { it.asJsonObject }
    private val accounts = mutableListOf<Account>()
    private val unlocks = mutableListOf<Pair<Int, String>>() // user id to template id
    private val transactions = mutableListOf<Pair<Int, Map<String, Any>>>() // user id to transaction
    private val files = templates.associate { "files/templates/${it["id"].asString}.png" to placeholderPng(it["color"].asString) }.toMutableMap()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val reply = try {
                synchronized(this) { route(exchange) }
            } catch (e: Exception) {
                Reply(400, message(e.toString()))
            }
            val bytes = reply.bytes ?: gson.toJson(reply.body).toByteArray()
            exchange.responseHeaders["Content-Type"] = if (reply.bytes == null) "application/json" else URLConnection.guessContentTypeFromName(exchange.requestURI.path) ?: "application/octet-stream"
            exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
            exchange.responseBody.write(bytes)
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path.trim('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val base = "http://${exchange.requestHeaders.getFirst("Host")}/"
        if (path.startsWith("files/")) return files[path]?.let { Reply(200, null, it) } ?: Reply(404, message("No such file"))
        if (path == "api/images/generate") return generate(exchange, base)
        val body = if (exchange.requestMethod == "POST") gson.fromJson(exchange.requestBody.reader(), Map::class.java) as Map<String, Any?> else emptyMap()
        fun text(key: String) = body[key]?.toString().orEmpty()
        fun number(key: String) = text(key).toDoubleOrNull()?.toInt() // Gson reads JSON numbers as Double
        return when (path) {
            "api/register" -> register(text("name"), text("email"), text("password"), body["referral_code"]?.toString())
            "api/login" -> accounts.find { it.email == text("email") && it.password == text("password") }
                ?.let { Reply(200, userJson(it)) } ?: Reply(401, message("Wrong email or password"))
            "api/daily-reward" -> dailyReward(number("user_id"))
            "api/images/trending" -> trending(query["user_id"]?.toInt(), base)
            "api/images/unlock" -> unlock(number("user_id"), text("image_id"))
            "api/packages" -> Reply(200, packages.filter { it["platform"].asString == query["platform"] })
            "api/settings/upi" -> Reply(200, data["upi"])
            "api/settings/popup" -> Reply(200, data["popup"])
            "api/submit-utr" -> submitUtr(number("user_id"), number("package_id"), text("utr"))
            "api/transactions" -> Reply(200, transactions.filter { it.first == query["user_id"]?.toInt() }.map { it.second }.reversed())
            "api/instagram-download" -> instagram(text("url"), base)
            else -> if (path.startsWith("api/user/")) {
                account(path.substringAfterLast('/').toInt())?.let { Reply(200, userJson(it)) } ?: Reply(404, message("User not found"))
            } else Reply(404, message("Not found"))
        }
    }

    private fun register(name: String, email: String, password: String, referralCode: String?): Reply = when {
        name.isEmpty() || email.isEmpty() || password.isEmpty() -> Reply(400, message("Name, email and password are required"))
        referralCode != null && accounts.none { it.referralCode == referralCode } -> Reply(400, message("Unknown referral code"))
        accounts.any { it.email == email } -> Reply(409, message("Email already registered"))
        else -> {
            val id = accounts.size + 1
            val account = Account(id, email, password, name, data["signup_credits"].asInt, "IMH${1000 + id}", referralCode)
            accounts += account
            Reply(200, userJson(account))
        }
    }

    private fun dailyReward(userId: Int?): Reply {
        val account = account(userId) ?: return Reply(404, message("User not found"))
        if (account.rewardDay == LocalDate.now()) {
            return Reply(200, mapOf("status" to "already_claimed", "message" to "Today's reward is already claimed"))
        }
        account.rewardDay = LocalDate.now()
        account.credits += data["daily_reward"].asInt
        return Reply(200, mapOf("status" to "success", "credits" to account.credits))
    }

    private fun trending(userId: Int?, base: String): Reply {
        if (userId != null && account(userId) == null) return Reply(404, message("User not found"))
        return Reply(200, templates.map { template ->
            val id = template["id"].asString
            val unlocked = (userId to id) in unlocks
            mapOf(
                "id" to id, "url" to "${base}files/templates/$id.png", "title" to template["title"].asString,
                "prompt" to if (unlocked) template["prompt"].asString else null,
                "is_unlocked" to unlocked, "copy_count" to unlocks.count { it.second == id }
            )
        })
    }

    private fun unlock(userId: Int?, templateId: String): Reply {
        val account = account(userId) ?: return Reply(404, message("User not found"))
        val cost = template(templateId)?.get("unlock_cost")?.asInt ?: return Reply(404, message("Template not found"))
        if ((account.id to templateId) !in unlocks) {
            if (account.credits < cost) return Reply(200, mapOf("status" to "error", "message" to "Not enough credits: unlocking needs $cost"))
            account.credits -= cost
            unlocks += account.id to templateId
        }
        return Reply(200, mapOf("status" to "success", "credits" to account.credits))
    }

    private fun generate(exchange: HttpExchange, base: String): Reply {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val parts = mutableMapOf<String, ByteArray>()
        MultipartReader(exchange.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                parts[part.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore('"')] = part.body.readByteArray()
            }
        }
        val account = account(parts["user_id"]?.decodeToString()?.toInt()) ?: return Reply(404, message("User not found"))
        val template = template(parts["template_id"]?.decodeToString()) ?: return Reply(404, message("Template not found"))
        val photo = parts["images"] ?: return Reply(400, message("No photo sent"))
        val cost = data["generation_cost"].asInt
        if (account.credits < cost) return Reply(402, message("Not enough credits: generating needs $cost"))
        account.credits -= cost
        val path = "files/generated/${files.size + 1}.jpg"
        files[path] = photo
        return Reply(200, mapOf("url" to base + path, "credits" to account.credits, "prompt" to template["prompt"].asString))
    }

    private fun submitUtr(userId: Int?, packageId: Int?, utr: String): Reply {
        val account = account(userId) ?: return Reply(404, message("User not found"))
        val creditPackage = packages.find { it["id"].asInt == packageId }
        if (utr.isBlank() || creditPackage == null) return Reply(400, message("A UTR and a known package are required"))
        transactions += account.id to mapOf(
            "id" to transactions.size + 1, "utr" to utr, "amount" to creditPackage["price_inr"].asInt,
            "credits" to creditPackage["base_credits"].asInt + creditPackage["bonus_credits"].asInt,
            "status" to "pending", "date" to LocalDate.now().toString()
        )
        return Reply(200, mapOf("message" to "UTR $utr received: credits are added once the payment is verified"))
    }

    private fun instagram(link: String, base: String): Reply {
        val match = Regex("""https?://(www\.)?instagram\.com/(p|reels?)/([\w-]+).*""").matchEntire(link)
            ?: return Reply(400, message("Not an Instagram post or reel link"))
        val isVideo = match.groupValues[2] != "p"
        val path = "files/instagram/${match.groupValues[3]}" + if (isVideo) ".mp4" else ".png"
        files[path] = if (isVideo) "placeholder video".toByteArray() else placeholderPng("#E1306C")
        return Reply(200, mapOf("url" to base + path, "type" to if (isVideo) "video" else "image"))
    }

    private fun account(id: Int?) = accounts.find { it.id == id }

    private fun template(id: String?) = templates.find { it["id"].asString == id }

    private fun message(text: String) = mapOf("message" to text)

    private fun userJson(account: Account) = mapOf(
        "id" to account.id, "email" to account.email, "name" to account.name, "credits" to account.credits,
        "referral_code" to account.referralCode, "subscription_plan" to "free",
        "can_claim_daily_reward" to (account.rewardDay != LocalDate.now())
    )

    private fun placeholderPng(color: String): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = Color.decode(color); fillRect(0, 0, 64, 64) }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}

/** Starts the stand-in alone, on the port given (8080 by default). */
fun main(args: Array<String>) {
    println("Backend stand-in at " + BackendServer(args.firstOrNull()?.toInt() ?: 8080).url)
}
