/*
 * BackendStub: a stand-in for the app's PHP backend (https://<host>.example/backend/<name>.php),
 * for the tests and the local start. An HttpsServer on 127.0.0.1:443 keeps all data in memory and
 * answers every endpoint the app calls from it (one seeded admin: admin / admin123).
 * Replies are HTTP 200 JSON with "status" success|error (get_time_settings.php: "success": true).
 *
 * The JVM that calls it needs (paths relative to the project root):
 *   -Djdk.net.hosts.file=stubs/hosts
 *   -Djavax.net.ssl.trustStore=stubs/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 *   -Djavax.net.ssl.trustStoreType=PKCS12
 * The server reads stubs/backend.p12 from the working directory. Both stores were made in stubs/ with
 * the commands below (the explicit names beside *.example are for OpenSSL clients such as curl, which
 * do not match a wildcard over a single-label suffix; the JDK accepts *.example for them):
 *   keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -startdate "2000/01/01 00:00:00" -validity 36500 -dname "CN=*.example" -ext "SAN=dns:*.example,dns:localhost,dns:admin-api.example,dns:admin-backend.example,dns:admin-panel.example,dns:api.example,dns:backend-host.example,dns:backend.example,dns:ledger-backend.example,dns:lottery-backend.example,dns:twod-admin.example,dns:voucher-admin.example,dns:voucher-api.example" -keystore backend.p12 -storetype PKCS12 -storepass changeit -keypass changeit
 *   keytool -exportcert -alias backend -keystore backend.p12 -storetype PKCS12 -storepass changeit -rfc -file /tmp/backend.pem
 *   keytool -importcert -noprompt -alias backend -file /tmp/backend.pem -keystore truststore.p12 -storetype PKCS12 -storepass changeit
 */
package com.synerel.two_d_admin.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * In this stub each request runs on a daemon pool thread. handle merges the query and the form
 * body into one map, where a body key overwrites the same query key. It then runs route under the
 * object's lock, which reset and messages also hold, so all endpoints see the shared lists one
 * request at a time. Fail or any other exception turns into an error reply. Ids come from
 * per-table counters that reset clears, so every table's ids start again at 1 after a reset.
 */
object BackendStub {
    private class Fail(message: String) : Exception(message)

    private class Time(val id: Int, var time: String, var commission: Int, var ratio: Int, var isActive: Int = 1)
    private class User(val id: Int, var username: String, var password: String, var commission: Int,
                       var compensation: Int, var isActive: Int)
    private class SubUser(val id: Int, val parentUserId: Int, val displayId: Int, var username: String, var commissionRate: Int)
    private class Item(val id: Int, val number: String, val amount: Int)
    private class Voucher(val id: Int, val subUserId: Int, val voucherNo: Int, val date: String, val sessionId: Int,
                          val createdAt: String, val items: MutableList<Item> = mutableListOf())

    private val times = mutableListOf<Time>()
    private val users = mutableListOf<User>()
    private val subUsers = mutableListOf<SubUser>()
    private val vouchers = mutableListOf<Voucher>()
    private val winning = mutableMapOf<Pair<String, Int>, String>() // (date, session_id) -> number
    private val messages = mutableListOf<String>()
    private val numberLists = mapOf("closed" to sortedSetOf<String>(), "front" to sortedSetOf<String>())
    private val seq = mutableMapOf<String, Int>() // auto-increment per table
    private var adminName = "admin"
    private var adminPassword = "admin123"

    private var server: HttpsServer? = null

    /** While set, every request gets HTTP 503 and no body, as from a server that is down. */
    @Volatile var unavailable = false

    /** Binds 127.0.0.1:443 once per JVM; later calls do nothing while it runs. */
    @Synchronized
    fun start() {
        if (server != null) return
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/backend.p12").inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        val loopback = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
        val s = HttpsServer.create(InetSocketAddress(loopback, 443), 0)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.createContext("/") { handle(it) }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        s.executor = pool
        // Started from a daemon thread so the dispatcher thread is a daemon too and never keeps a JVM alive.
        Thread { s.start() }.apply { isDaemon = true; start(); join() }
        server = s
    }

    /** Empties all data and re-seeds the admin account (admin / admin123). */
    fun reset() = synchronized(this) {
        clearData()
        unavailable = false
        adminName = "admin"
        adminPassword = "admin123"
    }

    /** Messages stored by send_admin_message.php, oldest first. */
    fun messages(): List<String> = synchronized(this) { messages.toList() }

    private fun clearData() {
        times.clear(); users.clear(); subUsers.clear(); vouchers.clear(); winning.clear(); messages.clear()
        numberLists.values.forEach { it.clear() }
        seq.clear()
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        if (unavailable) {
            ex.sendResponseHeaders(503, -1)
            ex.close()
            return
        }
        val reply = try {
            val p = mutableMapOf<String, String>()
            parseForm(ex.requestURI.rawQuery, p)
            parseForm(ex.requestBody.readBytes().toString(Charsets.UTF_8), p)
            synchronized(this) { route(ex.requestURI.path.substringAfterLast('/'), p) }
        } catch (e: Fail) {
            error(e.message!!)
        } catch (e: Exception) {
            error(e.toString())
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Form pairs split on '&' outside brackets, so a raw JSON value such as items=[{..},{..}] stays whole. */
    private fun parseForm(s: String?, into: MutableMap<String, String>) {
        if (s.isNullOrEmpty()) return
        var depth = 0
        var start = 0
        for (i in 0..s.length) {
            when (if (i < s.length) s[i] else '&') {
                '[', '{' -> depth++
                ']', '}' -> depth--
                '&' -> if (depth <= 0) {
                    val pair = s.substring(start, i)
                    start = i + 1
                    if (pair.isEmpty()) continue
                    val v = pair.substringAfter('=', "")
                    into[decode(pair.substringBefore('='))] = if (v.startsWith("[") || v.startsWith("{")) v else decode(v)
                }
            }
        }
    }

    private fun decode(s: String) = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    private fun Map<String, String>.str(k: String) = this[k]?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail("Missing $k")
    private fun Map<String, String>.int(k: String) = str(k).toIntOrNull() ?: throw Fail("Invalid $k")

    private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
    private fun ok(vararg kv: Pair<String, Any?>) = obj("status" to "success", *kv)
    private fun error(message: String) = obj("status" to "error", "message" to message)
    private fun arr(list: List<Any>) = JSONArray().apply { list.forEach { put(it) } }

    private fun newId(table: String) = seq.merge(table, 1, Int::plus)!!
    private fun today() = LocalDate.now().toString()
    private fun twoDigits(n: String) = n.also { if (!Regex("\\d{2}").matches(it)) throw Fail("Invalid number") }

    // ---- data helpers ----

    private fun user(id: Int) = users.find { it.id == id }
    private fun subUser(id: Int) = subUsers.find { it.id == id }
    private fun ownerOf(v: Voucher) = subUser(v.subUserId)?.let { user(it.parentUserId) }
    private fun voucher(id: Int) = vouchers.find { it.id == id } ?: throw Fail("Voucher not found")

    /** Vouchers of the given sub-users (all when null), filtered by session_id and date when present. */
    private fun filtered(p: Map<String, String>, subIds: Collection<Int>? = null): List<Voucher> {
        val sid = p["session_id"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }
        val date = p["date"]?.trim()?.takeIf { it.isNotEmpty() }
        return vouchers.filter { v ->
            (subIds == null || v.subUserId in subIds) && (sid == null || v.sessionId == sid) && (date == null || v.date == date)
        }
    }

    private fun subIdsOf(userId: Int) = subUsers.filter { it.parentUserId == userId }.map { it.id }
    private fun total(v: Voucher) = v.items.sumOf { it.amount }
    private fun sales(vs: List<Voucher>) = vs.sumOf { total(it) }
    private fun commission(sales: Int, percent: Int) = (sales.toLong() * percent / 100).toInt()

    /** Amount on the voucher's session winning number times the owning user's compensation. */
    private fun payout(vs: List<Voucher>) = vs.sumOf { v ->
        val win = winning[v.date to v.sessionId] ?: return@sumOf 0
        v.items.filter { it.number == win }.sumOf { it.amount } * (ownerOf(v)?.compensation ?: 0)
    }

    /** Items summed per number, ordered by number, as data[{index, number, amount}] plus grand_total. */
    private fun numbersReply(vs: List<Voucher>): JSONObject {
        val sums = vs.flatMap { it.items }.groupBy { it.number }.mapValues { e -> e.value.sumOf { it.amount } }.toSortedMap()
        val rows = sums.entries.mapIndexed { i, e -> obj("index" to i + 1, "number" to e.key, "amount" to e.value) }
        return ok("data" to arr(rows), "grand_total" to sums.values.sum())
    }

    private fun parseItems(p: Map<String, String>): List<Item> {
        val a = JSONArray(p.str("items"))
        if (a.length() == 0) throw Fail("No items")
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            val amount = o.getInt("amount").also { if (it <= 0) throw Fail("Invalid amount") }
            Item(newId("item"), twoDigits(o.getString("number")), amount)
        }
    }

    private fun voucherRow(v: Voucher) =
        obj("id" to v.id, "voucher_no" to v.voucherNo, "item_count" to v.items.size, "total_amount" to total(v), "created_at" to v.createdAt)

    private fun timeRow(t: Time) = obj("id" to t.id, "time" to t.time, "commission" to t.commission, "ratio" to t.ratio)

    // ---- endpoints ----

    private fun route(name: String, p: Map<String, String>): JSONObject = when (name) {
        "update_schema.php" -> ok()

        "get_times.php" -> ok("data" to arr(times.map { timeRow(it).put("is_active", it.isActive) }))
        "get_time_settings.php" -> obj("success" to true, "data" to arr(times.map { timeRow(it) }))
        "add_time.php" -> { times += Time(newId("time"), p.str("time"), p.int("commission"), p.int("ratio")); ok() }
        "update_time.php" -> {
            val t = times.find { it.id == p.int("id") } ?: throw Fail("Time setting not found")
            t.time = p.str("time"); t.commission = p.int("commission"); t.ratio = p.int("ratio"); ok()
        }
        "delete_time.php" -> { val id = p.int("id"); if (!times.removeIf { it.id == id }) throw Fail("Time setting not found"); ok() }
        "toggle_time.php" -> {
            val t = times.find { it.id == p.int("id") } ?: throw Fail("Time setting not found")
            t.isActive = if (p.int("status") == 1) 1 else 0; ok()
        }

        "get_admin_summary.php" -> {
            val vs = filtered(p)
            val rate = times.find { it.id == p["session_id"]?.trim()?.toIntOrNull() }?.commission ?: 0
            val sales = sales(vs)
            val comm = commission(sales, rate)
            ok("data" to obj("total_sales" to sales, "commission_rate" to rate, "commission_amount" to comm,
                "net_amount" to sales - comm - payout(vs)))
        }
        "reset_list_data.php" -> { vouchers.clear(); ok() }
        "reset_all_data.php" -> { clearData(); ok() }
        "send_admin_message.php" -> { messages += p.str("message"); ok() }

        "get_next_user_id.php" -> ok("next_id" to (seq["user"] ?: 0) + 1)
        "add_user.php" -> {
            val name = p.str("username")
            if (users.any { it.username == name }) throw Fail("Username already exists")
            users += User(newId("user"), name, p.str("password"), p.int("commission"), p.int("compensation"),
                if (p["is_active"]?.trim() == "0") 0 else 1)
            ok()
        }
        "update_user.php" -> {
            val u = user(p.int("id")) ?: throw Fail("User not found")
            val name = p.str("username")
            if (users.any { it.username == name && it.id != u.id }) throw Fail("Username already exists")
            val commission = p.int("commission")
            val compensation = p.int("compensation")
            u.username = name; u.commission = commission; u.compensation = compensation
            u.isActive = if (p["is_active"]?.trim() == "0") 0 else 1
            p["password"]?.trim()?.takeIf { it.isNotEmpty() }?.let { u.password = it }
            ok()
        }
        "get_users.php" -> ok("data" to arr(users.map { u ->
            obj("id" to u.id, "username" to u.username, "password" to u.password, "commission" to u.commission,
                "compensation" to u.compensation, "is_active" to u.isActive, "total_sales" to sales(filtered(p, subIdsOf(u.id))))
        }))
        "get_user_all_numbers.php" -> numbersReply(filtered(p, subIdsOf(p.int("user_id"))))
        "get_user_all_vouchers.php" -> ok("data" to arr(filtered(p, subIdsOf(p.int("user_id"))).sortedByDescending { it.id }.map { v ->
            val s = subUser(v.subUserId)!!
            voucherRow(v).put("sub_user_id", s.id).put("sub_user_name", s.username).put("sub_user_display_id", s.displayId)
        }))
        "get_voucher_detail.php" -> {
            val v = voucher(p.int("voucher_id"))
            val win = winning[v.date to v.sessionId]
            ok("voucher" to obj("voucher_no" to v.voucherNo, "sub_user_name" to (subUser(v.subUserId)?.username ?: ""),
                "created_at" to v.createdAt),
                "items" to arr(v.items.map { obj("id" to it.id, "number" to it.number, "amount" to it.amount,
                    "is_highlighted" to if (it.number == win) 1 else 0) }),
                "total_amount" to total(v))
        }

        "get_sub_users.php" -> {
            val parent = user(p.int("parent_user_id"))
            ok("data" to arr(subUsers.filter { it.parentUserId == parent?.id }.sortedBy { it.displayId }.map { s ->
                val vs = filtered(p, listOf(s.id))
                val sales = sales(vs)
                val comm = commission(sales, s.commissionRate)
                obj("id" to s.id, "parent_user_id" to s.parentUserId, "display_id" to s.displayId, "username" to s.username,
                    "commission_rate" to s.commissionRate, "is_active" to 1, "total_sales" to sales,
                    "commission_amount" to comm, "net_amount" to sales - comm - payout(vs))
            }))
        }
        "add_sub_user.php" -> {
            val parent = user(p.int("parent_user_id")) ?: throw Fail("User not found")
            val displayId = (subUsers.filter { it.parentUserId == parent.id }.maxOfOrNull { it.displayId } ?: 0) + 1
            subUsers += SubUser(newId("sub_user"), parent.id, displayId, p.str("username"), p.int("commission_rate"))
            ok()
        }
        "update_sub_user.php" -> {
            val s = subUser(p.int("id")) ?: throw Fail("Sub-user not found")
            val rate = p.int("commission_rate")
            s.username = p.str("username"); s.commissionRate = rate; ok()
        }
        "delete_sub_user.php" -> {
            val id = p.int("id")
            if (!subUsers.removeIf { it.id == id }) throw Fail("Sub-user not found")
            vouchers.removeIf { it.subUserId == id }; ok()
        }
        "get_combined_numbers.php" -> numbersReply(filtered(p, listOf(p.int("sub_user_id"))))
        "get_sub_user_vouchers.php" ->
            ok("data" to arr(filtered(p, listOf(p.int("sub_user_id"))).sortedByDescending { it.id }.map { voucherRow(it) }))

        "add_voucher.php" -> {
            val s = subUser(p.int("sub_user_id")) ?: throw Fail("Sub-user not found")
            val session = times.firstOrNull { it.isActive == 1 } ?: throw Fail("No active time setting")
            val items = parseItems(p)
            val no = (vouchers.filter { it.subUserId == s.id }.maxOfOrNull { it.voucherNo } ?: 0) + 1
            val now = LocalDateTime.now()
            val v = Voucher(newId("voucher"), s.id, no, now.toLocalDate().toString(), session.id,
                now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), items.toMutableList())
            vouchers += v
            ok("voucher_id" to v.id, "voucher_no" to v.voucherNo)
        }
        "add_voucher_items.php" -> { val v = voucher(p.int("voucher_id")); v.items += parseItems(p); ok() }
        "delete_voucher.php" -> { vouchers.remove(voucher(p.int("voucher_id"))); ok() }
        "get_admin_aggregated_numbers.php" -> ok("data" to arr(
            filtered(p).flatMap { it.items }.groupBy { it.number }.toSortedMap().map { (n, its) -> obj("number" to n, "amount" to its.sumOf { it.amount }) }))

        "get_winning_numbers.php" -> {
            val date = p["date"]?.trim()?.takeIf { it.isNotEmpty() }
            val sid = p["session_id"]?.trim()?.toIntOrNull()
            if (sid != null) {
                ok("data" to obj("number" to (winning[p.str("date") to sid] ?: throw Fail("No winning number"))))
            } else {
                ok("data" to arr(winning.entries.filter { date == null || it.key.first == date }
                    .sortedWith(compareBy({ it.key.first }, { it.key.second })).map { (k, n) ->
                        obj("session_id" to k.second.toString(), "session_name" to (times.find { it.id == k.second }?.time ?: ""),
                            "number" to n, "date" to k.first)
                    }))
            }
        }
        "save_winning_number.php" -> {
            val key = p.str("date") to p.int("session_id")
            when (p.str("action")) {
                "save" -> winning[key] = twoDigits(p.str("number"))
                "delete" -> winning.remove(key)
                else -> throw Fail("Invalid action")
            }
            ok()
        }

        "admin_login.php" ->
            if (p["username"] == adminName && p["password"] == adminPassword) ok() else throw Fail("Invalid username or password")
        "change_admin_password.php" -> {
            if (p["username"] != adminName || p["old_password"] != adminPassword) throw Fail("Old password is incorrect")
            adminPassword = p.str("new_password"); ok()
        }

        "get_number_list.php" -> ok("data" to arr(numberList(p).map { obj("number" to it) }))
        "save_number_list.php" -> {
            val list = numberList(p)
            val number = twoDigits(p.str("number"))
            when (p.str("action")) {
                "save" -> list += number
                "delete" -> list -= number
                else -> throw Fail("Invalid action")
            }
            ok()
        }

        "get_range_summary.php" -> {
            val userId = p["user_id"]?.trim()?.toIntOrNull() ?: 0
            val base = p["base_date"]?.trim()?.takeIf { it.isNotEmpty() }?.let { LocalDate.parse(it) } ?: LocalDate.now()
            ok("data" to arr((6 downTo 0).map { base.minusDays(it.toLong()) }.map { day ->
                val date = day.toString()
                val sessions = times.sortedBy { it.id }.map { t ->
                    val vs = vouchers.filter { it.date == date && it.sessionId == t.id }
                        .filter { v -> userId == 0 || ownerOf(v)?.id == userId }
                    // Each user's vouchers at that user's commission %.
                    val pl = vs.groupBy { ownerOf(it) }.entries.sumOf { (u, uvs) ->
                        val s = sales(uvs)
                        s - commission(s, u?.commission ?: 0) - payout(uvs)
                    }
                    obj("session_id" to t.id, "session_name" to t.time, "profit_loss" to pl,
                        "winning_number" to (winning[date to t.id] ?: ""))
                }
                obj("day" to day.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH), "date" to date,
                    "day_profit" to sessions.sumOf { it.getInt("profit_loss") }, "sessions" to arr(sessions))
            }))
        }

        else -> throw Fail("Unknown endpoint: $name")
    }

    private fun numberList(p: Map<String, String>) = numberLists[p.str("type")] ?: throw Fail("Invalid type")
}
