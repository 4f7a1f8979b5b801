/**
 * Stand-in for the service's backend: PickleApi, the second factor of sign-in, what the phone and the
 * operator do (admin/...) and realtime stream events; in-memory data seeded at start, answers computed
 * from the requests. Every seeded login's password is "pickle".
 */
package com.belvalor.stubs.server

import com.belvalor.pickle.data.network.*
import com.belvalor.pickle.domain.model.*
import com.belvalor.pickle.domain.model.LiveStreamRealtimeEvent.*
import com.sun.net.httpserver.*
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.*
import java.time.Instant
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.serialization.*

@Serializable private class SecondFactorRequest(val challengeToken: String, val code: String = "", val trustDevice: Boolean = false)

private class Fail(val status: Int, val error: ApiError) : Exception()
private inline fun <reified T> ok(value: T) = ApiJson.encodeToString(value)
private inline fun <reified T> String.dec(): T = ApiJson.decodeFromString(this)
private fun fail(status: Int, error: String, message: String = ""): Nothing = throw Fail(status, ApiError(error, message))
private fun missing(): Nothing = fail(404, "not_found", "Not found")
private fun rows(s: String) = s.split(";").map { it.split(",") }
private fun names(f: List<String>) = mapOf("ru" to f[1], "en" to f[2], "de" to f[3])

private class Account(var profile: UserProfile, var coins: Int) {
    val rewards = mutableListOf(RewardDto("daily", "daily", "Daily visit", 10, true), RewardDto("welcome", "once", "Welcome bonus", 25, true))
    val owned = mutableSetOf<String>()
    val notes = mutableListOf<NotificationDto>()
    val readUpTo = mutableMapOf<String, Long>()
    fun wallet() = ok(WalletDto(coins, rewards))
}

private class Challenge(val a: Account) {
    val token = "${UUID.randomUUID()}"
    val expires = System.currentTimeMillis() + 300_000
    var attempts = 5
    var lockedUntil = 0L
    var decision = ""
}

private class Service {
    val t0 = "${Instant.now()}"
    val users = "Ann Lee,Bob Stone,Carl Brandt,Dora Weiss,Erin Park,Mila Petrova,Oleg Smirnov,Tess Hart".split(",").mapIndexed { i, display ->
        val (id, name) = "u${i + 1}" to display.substringBefore(" ").lowercase()
        id to Account(UserProfile(id, name, display, "$name@pickle.test", role = if (i == 0) "moderator" else "user", isOnline = i < 7,
            level = 8 - i, levelXp = 40 * i, levelXpForNext = 400, titles = listOf("early-bird", "streamer").takeIf { i == 0 }), 300 - 30 * i)
    }.toMap()
    val tokens = mutableMapOf<String, Account>()
    val ended = mutableMapOf<String, String>()
    val challenges = mutableMapOf<String, Challenge>()
    val backupCodes = mutableSetOf("backup-0001", "backup-0002")
    val emailCode = "${Random.nextInt(100_000, 1_000_000)}"
    val trusted = mutableSetOf<String>()
    var recoveryAt: Instant? = null
    val friendPairs = "12 16 17 18 26 67".split(" ").map { setOf("u${it[0]}", "u${it[1]}") }
    val posts = listOf("First snow #minecraft", "New best time! #speedrun", "Castle gate sketch #art #minecraft",
        "Who wants to build tonight? #minecraft", "Pixel portraits #art", "A quiet evening").let { texts ->
        (1..14).map { n ->
            val (author, text) = profile("u${"1672"[n % 4]}") to texts[n % 6]
            PostDto(n.toLong(), author.userId, author.displayName, text, "/picture.png".takeIf { n == 14 }, tags = text.split(" ").filter { it[0] == '#' }.map { it.drop(1) },
                likes = n * 7 % 23, createdAt = "${Instant.now().minusSeconds(3600L * (15 - n))}")
        }
    }
    val shares = mutableSetOf<String>()
    val streams = linkedMapOf<Long, LiveStream>()
    /** An event's seq is its place here, counted from 1. */
    val events = mutableListOf<Pair<Long, LiveStreamRealtimeEvent>>()
    val chats = mutableMapOf<Set<String>, MutableList<MessageDto>>()
    val communities = listOf(CommunityDto(1, "Builders", 120), CommunityDto(2, "Speedrunners", 45))
    val store = rows("frame-gold,Gold frame,100;badge-star,Star badge,40;theme-night,Night theme,80").map { StoreItemDto(it[0], it[1], it[2].toInt()) }
    val reports = mutableListOf(ReportDto(1, "post", "3", "Spam"), ReportDto(2, "user", "u8", "Rude name"))
    val titles = rows("early-bird,Ранняя пташка,Early bird,Frühaufsteher;streamer,Стример,Streamer,Streamer;gift-giver,Даритель,Gift giver,Schenker")
        .map { TitleDto(it[0], names(it)) }
    val gifts = rows("rose,Роза,Rose,Rose,1;pickle,Огурчик,Pickle,Gurke,5;rocket,Ракета,Rocket,Rakete,50;crown,Корона,Crown,Krone,100")
        .map { Gift(it[0], names(it), it[4].toInt()) }
    var nextId = 1000L

    init {
        rows("u6,Speedrun night;u7,Building a castle;u2,Reading chat").forEachIndexed { i, (owner, title) ->
            streams[i + 1L] = LiveStream(i + 1L, title, owner, profile(owner).displayName, startedAt = t0)
            event(i + 1L, Viewers(40 - 15 * i))
        }
        rows("u6,u1,Are you coming tonight?;u7,u1,Castle at eight?;u6,u1,Bring the map;u2,u1,Thanks for the map").forEach { message(it[0], it[1], it[2]) }
    }

    fun profile(id: String) = users.getValue(id).profile

    fun event(id: Long, e: LiveStreamRealtimeEvent) {
        events += id to e
        if (e is Viewers) streams.computeIfPresent(id) { _, s -> s.copy(viewerCount = e.count) }
    }

    fun message(from: String, to: String, text: String) = MessageDto(++nextId, from, text, "${Instant.now()}").also {
        chats.getOrPut(setOf(from, to)) { mutableListOf() } += it
        if (from != to) users.getValue(to).notes += NotificationDto(++nextId, "message", profile(from).displayName, text)
    }

    fun signedIn(a: Account) = ok(AuthResponse("${UUID.randomUUID()}", a.profile).also { tokens[it.token!!] = a })

    fun handle(ex: HttpExchange) {
        val u = ex.requestURI
        val (status, json) = try {
            val q = u.rawQuery.orEmpty().split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            200 to route(ex, u.path.trim('/'), q, ex.requestBody.readBytes().decodeToString())
        } catch (f: Fail) {
            f.status to ok(f.error)
        } catch (e: RuntimeException) {
            400 to ok(ApiError("bad_request", "$e"))
        }
        val bytes = json as? ByteArray ?: (json as? String).orEmpty().toByteArray()
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    fun friends(id: String) = friendPairs.filter { id in it }.map { (it - id).first() }

    fun content() = listOf(ContentItemDto(201, "map", "Sky Island", "Floating island survival"), ContentItemDto(301, "video", "Redstone basics")) +
        posts.map { ContentItemDto(it.id, "post", it.text.take(40), it.text) }
}

private fun <T> page(all: List<T>, q: Map<String, String>) = PageDto(all.drop(q["offset"]?.toInt() ?: 0).take(q["limit"]?.toInt() ?: 20), all.size)

/** Answers a request with JSON, PNG bytes, or Unit for no body. */
private fun Service.route(ex: HttpExchange, path: String, q: Map<String, String>, body: String): Any? {
    val host = ex.remoteAddress.address.hostAddress
    val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    val a by lazy {
        ended[bearer]?.let { fail(401, "session_ended", it) }
        tokens[bearer] ?: fail(401, "unauthorized")
    }
    val me by lazy { a.profile.userId }
    val get = ex.requestMethod == "GET"
    val now = Instant.now()
    val ms = now.toEpochMilli()
    // The id in the path (42, u1, daily) is "*" in the route's key.
    val idRe = Regex("(?<=^(rewards|store)/)[\\w-]+|\\bu?\\d+\\b")
    val id = idRe.find(path)?.value.orEmpty()
    val n = id.toLongOrNull() ?: 0
    // Media addresses are built from the Host the client asked, so they work on any port.
    val media = "http://${ex.requestHeaders.getFirst("Host")}"
    fun PostDto.hosted() = copy(imageUrl = imageUrl?.let(media::plus))
    return when (path.replace(idRe, "*")) {
        "config" -> ok(ClientConfig(media))
        // A post's placeholder picture: one solid circle on a plain background.
        "picture.png" -> ByteArrayOutputStream().also { out ->
            val image = BufferedImage(480, 270, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().run { color = Color(0xDCE8F5); fillRect(0, 0, 480, 270); color = Color(0x2E7D32); fillOval(165, 60, 150, 150) }
            ImageIO.write(image, "png", out)
        }.toByteArray()
        "titles" -> ok(titles)
        "gifts" -> ok(GiftCatalog(gifts))
        "auth/login" -> body.dec<LoginRequest>().let { r ->
            val u = users.values.find { it.profile.username == r.login && r.password == "pickle" } ?: fail(401, "bad_credentials", "Wrong login or password")
            if (u.profile.username == "carl") fail(403, "blocked")
            if (u.profile.username != "bob" || host in trusted || recoveryAt?.isBefore(now) == true) return signedIn(u)
            val c = Challenge(u).also { challenges[it.token] = it }
            ok(AuthResponse(challenge = TwoFactorChallenge(c.token, true, recoveryAt?.toString())))
        }
        // 123456 stands in for the authenticator's current code; a backup code works once.
        "auth/2fa/verify", "auth/2fa/poll", "auth/2fa/recovery" -> {
            val r = body.dec<SecondFactorRequest>()
            val c = challenges[r.challengeToken]?.takeIf { it.expires > ms } ?: fail(410, "expired")
            if (c.decision == "deny") fail(403, "denied")
            when (path.substringAfterLast("/")) {
                "recovery" -> return ok(mapOf("recoveryAvailableAt" to "${recoveryAt ?: now.plusSeconds(86400).also { recoveryAt = it }}"))
                "poll" -> if (c.decision != "approve") fail(202, "pending")
                else -> if (c.lockedUntil > ms || r.code != "123456" && !backupCodes.remove(r.code)) {
                    if (c.lockedUntil < ms) {
                        if (--c.attempts > 0) throw Fail(400, ApiError("wrong_code", attemptsLeft = c.attempts))
                        c.attempts = 5
                        c.lockedUntil = ms + 120_000
                    }
                    throw Fail(429, ApiError("locked", retryAfterSeconds = ((c.lockedUntil - ms + 999) / 1000).toInt()))
                }
            }
            challenges -= c.token
            if (r.trustDevice) trusted += host
            signedIn(c.a)
        }
        // The phone approves or denies the login's newest open challenge.
        "admin/2fa/approve", "admin/2fa/deny" -> {
            (challenges.values.lastOrNull { it.a.profile.username == q["login"] && it.expires > ms } ?: missing()).decision = path.substringAfterLast("/")
        }
        "admin/end-session" -> {
            tokens.filterValues { it.profile.username == q["login"] }.keys.forEach { tokens -= it; ended[it] = q["reason"] ?: "Signed out by the server" }
        }
        "admin/streams/*/events" -> event(n, body.dec())
        "auth/logout" -> { tokens -= "$bearer" }
        "me" -> when (a.profile.username) {
            "dora" -> throw Fail(409, ApiError("verify", code = emailCode, target = a.profile.email))
            "erin" -> fail(500, "server", "The profile service is down")
            else -> ok(a.profile)
        }
        "wallet" -> a.wallet()
        "rewards/*/claim" -> {
            val i = a.rewards.indexOfFirst { it.id == id && it.claimable }
            if (i < 0) fail(409, "not_claimable", "This reward can't be claimed")
            a.coins += a.rewards[i].coins
            a.rewards[i] = a.rewards[i].copy(claimable = false, claimed = true)
            a.wallet()
        }
        "store" -> ok(store.map { it.copy(owned = it.id in a.owned) })
        "store/*/buy" -> {
            val item = store.find { it.id == id && id !in a.owned } ?: missing()
            if (a.coins < item.price) fail(402, "insufficient_coins", "Not enough coins")
            a.coins -= item.price
            a.owned += id
            a.wallet()
        }
        "leaderboard" -> ok(users.values.sortedByDescending { it.coins }.mapIndexed { i, u -> LeaderboardEntryDto(i + 1, u.profile, u.coins) })
        "hashtags" -> ok(page(posts.flatMap { post -> post.tags.map { it to post.authorUserId } }.groupBy({ it.first }, { it.second })
            .map { (tag, ids) -> HashtagDto(tag, ids.size, ids.distinct()) }.filter { q["scope"] != "followed" || me in it.followerIds }
            .sortedWith(if (q["sort"] == "popular") compareByDescending { it.uses } else compareBy { it.tag }), q))
        "feed" -> ok(page(posts.filter { q["tag"] in listOf(null) + it.tags && q["author"] in listOf(null, it.authorUserId) }.reversed().map { it.hosted() }, q))
        "posts/*" -> ok(posts.find { it.id == n }?.hosted() ?: missing())
        "content/*" -> ok(content().find { it.id == n } ?: missing())
        "explore" -> ok(content().filter { it.kind == q["kind"] })
        "share-events" -> {
            val r = body.dec<ShareEventRequest>()
            posts.find { "${it.id}" == r.targetId }?.takeIf { shares.add(r.clientEventId) }
                ?.let { users.getValue(it.authorUserId).notes += NotificationDto(++nextId, "share", a.profile.displayName, "shared your post") }
        }
        "friends" -> ok(friends(me).map(::profile))
        "friends/statuses" -> ok(streams.values.filter { it.ownerUserId in friends(me) }.map { FriendStatusDto(it.ownerUserId, "Live: ${it.title}") })
        "users/search" -> ok(users.values.map { it.profile }.filter { "${it.username} ${it.displayName}".contains(q["q"].orEmpty(), true) })
        "users/*" -> ok(users[id]?.profile ?: missing())
        "presence" -> { a.profile = a.profile.copy(isOnline = body.dec<PresenceRequest>().online) }
        "streams" -> if (get) ok(streams.values.sortedByDescending { it.viewerCount }.take(q["limit"]?.toInt() ?: 20))
            else ok(body.dec<StartStreamRequest>().let { LiveStream(++nextId, it.title, me, a.profile.displayName, it.orientation, startedAt = "$now") }
                .also { streams[it.id] = it })
        "streams/*" -> ok(streams[n] ?: missing())
        "streams/*/end" -> { streams -= n }
        "streams/*/chat" -> a.profile.let { event(n, Message(LiveStreamChatMessage(++nextId, me, it.username, it.displayName, body.dec<TextRequest>().text))) }
        "streams/*/events" -> ok(EventsDto(events.drop(q["after"]?.toInt() ?: 0).filter { it.first == n }.map { it.second }, events.size.toLong()))
        "chats" -> ok(chats.filterKeys { me in it }.map { (k, l) ->
            val o = (k - me).firstOrNull() ?: me
            ChatDto(o, profile(o).displayName, l.last().text, l.count { it.authorUserId != me && it.id > (a.readUpTo[o] ?: 0) })
        })
        "chats/*/read" -> { a.readUpTo[id] = nextId }
        "chats/*/messages" -> if (get) ok(chats[setOf(me, id)].orEmpty()) else ok(message(me, id.also { users[it] ?: missing() }, body.dec<TextRequest>().text))
        "communities" -> ok(communities)
        "communities/*/messages" -> ok(listOf(communities.find { it.id == n }?.let { MessageDto(n, "u7", "Welcome to ${it.name}", t0) } ?: missing()))
        "notifications" -> ok(a.notes.reversed())
        "notifications/read" -> a.notes.replaceAll { it.copy(read = true) }
        "moderation/reports" -> ok(reports)
        "moderation/reports/*/resolve" -> reports.replaceAll { if (it.id == n) it.copy(resolved = true) else it }
        "worlds" -> ok(rows("Sky Island,u1;Castle Ruins,u7").mapIndexed { i, (name, owner) ->
            MinecraftWorldDto("w$i", name, hostUserId = owner, hostName = profile(owner).displayName, port = 19132 + i, status = listOf("online", "preparing")[i],
                hostConnected = i == 0, minecraftReady = i == 0, guestCount = 3 - 3 * i, passwordProtected = i == 1, createdAt = t0, updatedAt = t0)
        })
        else -> missing()
    }
}

class StubServer private constructor(private val http: HttpServer) {
    val baseUrl = "http://127.0.0.1:${http.address.port}/"

    fun stop() = http.stop(0)

    companion object {
        /** The server's own thread runs every request, so the data needs no locks. */
        fun start(port: Int) = StubServer(HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)).apply {
            http.createContext("/", Service()::handle)
            http.start()
        }
    }
}

/** Starts the stand-in at the port from args, else PICKLE_STUB_PORT, else 8787, and prints its address. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getenv("PICKLE_STUB_PORT")?.toInt() ?: 8787
    println(StubServer.start(port).baseUrl)
}
