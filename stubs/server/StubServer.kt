/**
 * Stand-in for the service's backend: PickleApi, the second factor of sign-in, what the phone and the
 * operator do (admin/...) and realtime stream events; in-memory data seeded at start, answers computed
 * from the requests. Every seeded login's password is "pickle".
 */
package com.belvalor.stubs.server

import com.belvalor.pickle.data.network.*
import com.belvalor.pickle.domain.model.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

@Serializable private data class SecondFactorRequest(val challengeToken: String, val code: String = "", val trustDevice: Boolean = false)

private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")
private class Fail(val status: Int, val error: ApiError) : Exception()
private inline fun <reified T> ok(value: T, status: Int = 200) = Reply(status, ApiJson.encodeToString(value).toByteArray())
private fun fail(status: Int, error: String, message: String = ""): Nothing = throw Fail(status, ApiError(error, message))
private fun missing(): Nothing = fail(404, "not_found", "Not found")
private val done = Reply(200, ByteArray(0))
private fun names(ru: String, en: String, de: String) = mapOf("ru" to ru, "en" to en, "de" to de)

private class Account(var profile: UserProfile, var coins: Int) {
    val rewards = mutableListOf(RewardDto("daily", "daily", "Daily visit", 10, true), RewardDto("welcome", "once", "Welcome bonus", 25, true),
        RewardDto("first-stream", "once", "First stream", 50, false))
    val owned = mutableSetOf<String>()
    fun wallet() = WalletDto(coins, rewards.toList())
}

private class Challenge(val token: String, val login: String, val expires: Instant, var attempts: Int = 5, var lockedUntil: Instant? = null, var decision: String? = null)

class StubServer private constructor(private val http: HttpServer) {
    val baseUrl = "http://127.0.0.1:${http.address.port}/"
    private val thread = Executors.newSingleThreadScheduledExecutor()
    private val users = linkedMapOf<String, Account>()
    private val backupCodes = mutableSetOf("backup-0001", "backup-0002")
    private val emailCode = "%06d".format(Random.nextInt(1_000_000))
    private val tokens = mutableMapOf<String, String>()
    private val endedTokens = mutableMapOf<String, String>()
    private val challenges = linkedMapOf<String, Challenge>()
    private val recoveryAt = mutableMapOf<String, Instant>()
    private val trusted = mutableSetOf<String>()
    private val friendPairs = listOf("u1" to "u2", "u1" to "u6", "u1" to "u7", "u1" to "u8", "u2" to "u6", "u6" to "u7")
    private val statuses = mapOf("u2" to "Reading", "u6" to "Speedruns tonight", "u7" to "Building a castle", "u8" to "Back on Monday")
    private val follows = mapOf("minecraft" to listOf("u1", "u6"), "speedrun" to listOf("u6"), "art" to listOf("u1"))
    private val posts = mutableListOf<PostDto>()
    private val items = listOf(ContentItemDto(201, "map", "Sky Island", "Floating island survival"), ContentItemDto(301, "video", "Redstone basics"))
    private val shares = mutableSetOf<String>()
    private val streams = linkedMapOf<Long, LiveStream>()
    private val ownStreams = mutableSetOf<Long>()
    private val events = mutableMapOf<Long, MutableList<Pair<Long, LiveStreamRealtimeEvent>>>()
    private val chats = mutableMapOf<String, MutableList<MessageDto>>()
    private val readUpTo = mutableMapOf<String, Long>()
    private val communities = listOf(CommunityDto(1, "Builders", 120), CommunityDto(2, "Speedrunners", 45))
    private val communityMessages = mutableMapOf<Long, List<MessageDto>>()
    private val notifications = mutableMapOf<String, MutableList<NotificationDto>>()
    private val store = listOf(StoreItemDto("frame-gold", "Gold frame", 100), StoreItemDto("badge-star", "Star badge", 40), StoreItemDto("theme-night", "Night theme", 80))
    private val reports = mutableListOf(ReportDto(1, "post", "3", "Spam"), ReportDto(2, "user", "u8", "Rude name"))
    private val titles = listOf(TitleDto("early-bird", names("Ранняя пташка", "Early bird", "Frühaufsteher")),
        TitleDto("streamer", names("Стример", "Streamer", "Streamer")), TitleDto("gift-giver", names("Даритель", "Gift giver", "Schenker")))
    private val gifts = GiftCatalog(listOf(Gift("rose", names("Роза", "Rose", "Rose"), 1), Gift("pickle", names("Огурчик", "Pickle", "Gurke"), 5),
        Gift("rocket", names("Ракета", "Rocket", "Rakete"), 50), Gift("crown", names("Корона", "Crown", "Krone"), 100)))
    private var nextId = 1000L
    private var seq = 0L

    init {
        val now = Instant.now()
        "ann:Ann Lee,bob:Bob Stone,carl:Carl Brandt,dora:Dora Weiss,erin:Erin Park,mila:Mila Petrova,oleg:Oleg Smirnov,tess:Tess Hart"
            .split(",").forEachIndexed { i, entry ->
                val (name, display) = entry.split(":")
                users["u${i + 1}"] = Account(UserProfile("u${i + 1}", name, display, "$name@pickle.test", avatarId = "u${i + 1}",
                    role = if (i == 0) "moderator" else "user", isOnline = name != "tess", level = 8 - i, levelXp = 40 * i, levelXpForNext = 400,
                    titles = if (i == 0) listOf("early-bird", "streamer") else emptyList()), 300 - 30 * i)
            }
        val texts = listOf("First snow on the server #minecraft", "New personal best! #speedrun", "Sketching the castle gate #art #minecraft",
            "Who builds tonight? #minecraft", "Pixel portraits done #art", "Quiet evening, no tags today")
        for (n in 1..14L) {
            val author = users.getValue(listOf("u1", "u6", "u7", "u2")[(n % 4).toInt()]).profile
            val text = texts[(n % texts.size).toInt()]
            posts += PostDto(n, author.userId, author.displayName, text, tags = Regex("#(\\w+)").findAll(text).map { it.groupValues[1] }.toList(),
                likes = (n * 7 % 23).toInt(), createdAt = now.minusSeconds(3600 * (15 - n)).toString())
        }
        listOf("u6" to "Speedrun night", "u7" to "Building a castle", "u2" to "Reading chat").forEachIndexed { i, (owner, title) ->
            val p = users.getValue(owner).profile
            streams[1L + i] = LiveStream(1L + i, title, owner, p.displayName, viewerCount = 40 - 15 * i, startedAt = now.minusSeconds(600L * (i + 1)).toString())
            event(1L + i, LiveStreamRealtimeEvent.Message(chatLine(p, "Welcome to the stream!")))
        }
        message("u6", "u1", "Are you coming tonight?"); message("u1", "u6", "Yes, after dinner"); message("u2", "u1", "Thanks for the map")
        communities.forEach { communityMessages[it.id] = listOf(MessageDto(++nextId, "u7", "Welcome to ${it.name}", now.toString())) }
        notify("u1", "system", "Welcome", "Glad to have you here")
    }

    fun stop() {
        http.stop(0)
        thread.shutdownNow()
    }

    /** The user's own live streams get a new viewer count now and then. */
    private fun tick() = ownStreams.forEach { id ->
        streams[id]?.let { event(id, LiveStreamRealtimeEvent.Viewers(maxOf(0, it.viewerCount + Random.nextInt(-2, 6)))) }
    }

    private fun chatLine(p: UserProfile, text: String) = LiveStreamChatMessage(++nextId, p.userId, p.username, p.displayName, text)

    private fun event(streamId: Long, e: LiveStreamRealtimeEvent) {
        events.getOrPut(streamId) { mutableListOf() } += ++seq to e
        if (e is LiveStreamRealtimeEvent.Viewers) streams[streamId]?.let { streams[streamId] = it.copy(viewerCount = e.count) }
    }

    private fun chatKey(a: String, b: String) = listOf(a, b).sorted().joinToString("|")

    private fun message(from: String, to: String, text: String) = MessageDto(++nextId, from, text, Instant.now().toString()).also {
        chats.getOrPut(chatKey(from, to)) { mutableListOf() } += it
        if (from != to) notify(to, "message", users.getValue(from).profile.displayName, text)
    }

    private fun notify(userId: String, kind: String, title: String, body: String) {
        notifications.getOrPut(userId) { mutableListOf() } += NotificationDto(++nextId, kind, title, body)
    }

    private fun signedIn(a: Account) = AuthResponse(UUID.randomUUID().toString(), a.profile).also { tokens[it.token!!] = a.profile.userId }

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun account(ex: HttpExchange): Account {
        endedTokens[bearer(ex)]?.let { fail(401, "session_ended", it) }
        return blocked(tokens[bearer(ex)]?.let(users::get) ?: fail(401, "unauthorized", "Sign in first"))
    }

    private fun blocked(a: Account) = a.also { if (it.profile.username == "carl") fail(403, "blocked", "This account is blocked") }

    private fun login(r: LoginRequest, host: String): Reply {
        val a = users.values.find { it.profile.username == r.login || it.profile.email == r.login }
        if (a == null || r.password != "pickle") fail(401, "bad_credentials", "Wrong login or password")
        val name = blocked(a).profile.username
        val now = Instant.now()
        // bob has a second factor, unless this computer is trusted or his recovery time has come.
        if (name == "bob" && "$name@$host" !in trusted && recoveryAt[name]?.isBefore(now) != true) {
            val c = Challenge(UUID.randomUUID().toString(), name, now.plus(Duration.ofMinutes(5)))
            challenges[c.token] = c
            return ok(AuthResponse(challenge = TwoFactorChallenge(c.token, canApprove = true, recoveryAt[name]?.toString())))
        }
        return ok(signedIn(a))
    }

    /** An open challenge: an unknown or outdated one answers 410, a denied one 403. */
    private fun challenge(body: String): Pair<Challenge, SecondFactorRequest> {
        val r = ApiJson.decodeFromString<SecondFactorRequest>(body)
        val c = challenges[r.challengeToken]
        if (c == null || c.expires.isBefore(Instant.now())) fail(410, "expired", "The sign-in timed out")
        if (c.decision == "denied") fail(403, "denied", "Denied on another device")
        return c to r
    }

    private fun complete(c: Challenge, r: SecondFactorRequest, host: String): Reply {
        challenges.remove(c.token)
        if (r.trustDevice) trusted += "${c.login}@$host"
        return ok(signedIn(users.values.first { it.profile.username == c.login }))
    }

    private fun verify(body: String, host: String): Reply {
        val (c, r) = challenge(body)
        val now = Instant.now()
        c.lockedUntil?.let { until ->
            if (until.isAfter(now)) throw Fail(429, ApiError("locked", retryAfterSeconds = Duration.between(now, until).seconds.toInt() + 1))
            c.lockedUntil = null
            c.attempts = 5
        }
        // The authenticator's current code stands in as 123456; each backup code works once.
        if (r.code == "123456" || backupCodes.remove(r.code)) return complete(c, r, host)
        if (--c.attempts > 0) throw Fail(400, ApiError("wrong_code", attemptsLeft = c.attempts))
        c.lockedUntil = now.plusSeconds(120)
        throw Fail(429, ApiError("locked", retryAfterSeconds = 120))
    }

    private fun <T> page(all: List<T>, q: Map<String, String>) = PageDto(all.drop(q["offset"]?.toInt() ?: 0).take(q["limit"]?.toInt() ?: 20), all.size)

    private fun route(ex: HttpExchange, p: List<String>, q: Map<String, String>, body: String): Reply {
        val host = ex.remoteAddress.address.hostAddress
        val path = p.joinToString("/")
        when {
            p[0] == "avatars" -> return Reply(200, avatar(p[1].removeSuffix(".png")), "image/png")
            path == "config" -> return ok(ClientConfig(baseUrl.trimEnd('/')))
            path == "titles" -> return ok(titles)
            path == "gifts" -> return ok(gifts)
            path == "auth/login" -> return login(ApiJson.decodeFromString(body), host)
            path == "auth/2fa/verify" -> return verify(body, host)
            path == "auth/2fa/poll" -> return challenge(body).let { (c, r) -> if (c.decision == "approved") complete(c, r, host) else ok(ApiError("pending"), 202) }
            path == "auth/2fa/recovery" -> return ok(mapOf("recoveryAvailableAt" to
                recoveryAt.getOrPut(challenge(body).first.login) { Instant.now().plus(Duration.ofHours(24)) }.toString()))
            // What the phone does: the login's newest open challenge is approved or denied.
            p[0] == "admin" && p[1] == "2fa" -> {
                val c = challenges.values.lastOrNull { it.login == q["login"] && it.expires.isAfter(Instant.now()) } ?: missing()
                c.decision = if (p[2] == "approve") "approved" else "denied"
                return ok(mapOf("login" to c.login, "decision" to c.decision))
            }
            path == "admin/end-session" -> {
                val ended = tokens.filterValues { users[it]?.profile?.username == q["login"] }.keys.toList()
                ended.forEach { tokens.remove(it); endedTokens[it] = q["reason"] ?: "The session was ended by the server" }
                // Ending the sessions also forgets the computers the account trusted.
                trusted.removeAll { it.startsWith("${q["login"]}@") }
                return ok(mapOf("ended" to ended.size))
            }
            p[0] == "admin" -> {
                if (p[2].toLong() !in streams) missing()
                event(p[2].toLong(), ApiJson.decodeFromString<LiveStreamRealtimeEvent>(body))
                return ok(mapOf("next" to seq))
            }
        }
        val a = account(ex)
        val me = a.profile.userId
        val get = ex.requestMethod == "GET"
        return when {
            path == "auth/logout" -> done.also { tokens.remove(bearer(ex)) }
            path == "me" -> when (a.profile.username) {
                "dora" -> throw Fail(409, ApiError("verify", "Confirm your email", code = emailCode, target = a.profile.email))
                "erin" -> fail(500, "server", "The profile service is down")
                else -> ok(a.profile)
            }
            path == "wallet" -> ok(a.wallet())
            p[0] == "rewards" -> {
                val i = a.rewards.indexOfFirst { it.id == p[1] && it.claimable }
                if (i < 0) fail(409, "not_claimable", "This reward can't be claimed")
                a.coins += a.rewards[i].coins
                a.rewards[i] = a.rewards[i].copy(claimable = false, claimed = true)
                ok(a.wallet())
            }
            path == "store" -> ok(store.map { it.copy(owned = it.id in a.owned) })
            p[0] == "store" -> {
                val item = store.find { it.id == p[1] && it.id !in a.owned } ?: missing()
                if (a.coins < item.price) fail(402, "insufficient_coins", "Not enough coins")
                a.coins -= item.price
                a.owned += item.id
                ok(a.wallet())
            }
            path == "leaderboard" -> ok(users.values.sortedByDescending { it.coins }.mapIndexed { i, u -> LeaderboardEntryDto(i + 1, u.profile, u.coins) })
            path == "hashtags" -> ok(page(posts.flatMap { it.tags }.groupingBy { it }.eachCount()
                .map { (tag, uses) -> HashtagDto(tag, uses, follows[tag].orEmpty()) }
                .filter { q["scope"] != "followed" || me in it.followerIds }
                .sortedWith(if (q["sort"] == "popular") compareByDescending { it.uses } else compareBy { it.tag }), q))
            path == "feed" -> ok(page(posts.filter { (q["tag"] == null || q["tag"] in it.tags) && q["author"] in listOf(null, it.authorUserId) }.sortedByDescending { it.createdAt }, q))
            p[0] == "posts" -> ok(posts.find { it.id == p[1].toLong() } ?: missing())
            p[0] == "content" -> ok(content().find { it.id == p[1].toLong() } ?: missing())
            path == "explore" -> ok(content().filter { it.kind == q["kind"] })
            path == "share-events" -> done.also {
                val r = ApiJson.decodeFromString<ShareEventRequest>(body)
                // An event id counts once; the author of a shared post is told.
                if (shares.add(r.clientEventId)) posts.find { r.targetType == "post" && it.id.toString() == r.targetId }
                    ?.let { notify(it.authorUserId, "share", a.profile.displayName, "shared your post") }
            }
            path == "friends" -> ok(friends(me).map { users.getValue(it).profile })
            path == "friends/statuses" -> ok(friends(me).mapNotNull { id -> statuses[id]?.let { FriendStatusDto(id, it) } })
            path == "users/search" -> q["q"].orEmpty().removePrefix("@").let { text ->
                ok(users.values.map { it.profile }.filter { text.isNotBlank() && (it.username.contains(text, true) || it.displayName.contains(text, true)) })
            }
            p[0] == "users" -> ok(users[p[1]]?.profile ?: missing())
            path == "presence" -> done.also { a.profile = a.profile.copy(isOnline = ApiJson.decodeFromString<PresenceRequest>(body).online) }
            path == "streams" && get -> ok(streams.values.sortedByDescending { it.viewerCount }.take(q["limit"]?.toInt() ?: 20))
            path == "streams" -> {
                val r = ApiJson.decodeFromString<StartStreamRequest>(body)
                val s = LiveStream(++nextId, r.title, me, a.profile.displayName, r.orientation, startedAt = Instant.now().toString())
                streams[s.id] = s
                ownStreams += s.id
                a.rewards.replaceAll { if (it.id == "first-stream" && !it.claimed) it.copy(claimable = true) else it }
                ok(s)
            }
            p[0] == "streams" -> stream(a, p, q, body)
            path == "chats" -> ok(chats.filterKeys { me in it.split("|") }.map { (key, list) ->
                val other = key.split("|").firstOrNull { it != me } ?: me
                ChatDto(other, users.getValue(other).profile.displayName, list.last().text,
                    list.count { it.authorUserId != me && it.id > (readUpTo["$me>$other"] ?: 0) })
            })
            p[0] == "chats" && p[2] == "read" -> done.also { readUpTo["$me>${p[1]}"] = nextId }
            p[0] == "chats" && get -> ok(chats[chatKey(me, p[1])].orEmpty())
            p[0] == "chats" -> ok(message(me, users[p[1]]?.profile?.userId ?: missing(), ApiJson.decodeFromString<TextRequest>(body).text))
            path == "communities" -> ok(communities)
            p[0] == "communities" -> ok(communityMessages[p[1].toLong()] ?: missing())
            path == "notifications" -> ok(notifications[me].orEmpty().reversed())
            path == "notifications/read" -> done.also { notifications[me]?.replaceAll { it.copy(read = true) } }
            p[0] == "moderation" -> {
                if (a.profile.role == "user") fail(403, "forbidden", "Moderators only")
                if (p.size < 4) ok(reports) else done.also { reports.replaceAll { if (it.id == p[2].toLong()) it.copy(resolved = true) else it } }
            }
            path == "worlds" -> ok(worlds())
            else -> missing()
        }
    }

    private fun stream(a: Account, p: List<String>, q: Map<String, String>, body: String): Reply {
        val id = p[1].toLong()
        val s = streams[id]
        val list = events[id].orEmpty()
        if (s == null && (p.getOrNull(2) != "events" || list.isEmpty())) missing()
        return when (p.getOrNull(2)) {
            null -> ok(s)
            "end" -> done.also {
                if (s?.ownerUserId != a.profile.userId) fail(403, "forbidden", "Not your stream")
                streams.remove(id)
                ownStreams.remove(id)
            }
            "chat" -> done.also { event(id, LiveStreamRealtimeEvent.Message(chatLine(a.profile, ApiJson.decodeFromString<TextRequest>(body).text))) }
            else -> (q["after"]?.toLong() ?: 0).let { after ->
                ok(EventsDto(list.filter { it.first > after }.map { it.second }, list.lastOrNull()?.first ?: after))
            }
        }
    }

    private fun friends(id: String) = friendPairs.mapNotNull { (x, y) -> if (x == id) y else if (y == id) x else null }

    private fun content() = items + posts.map { ContentItemDto(it.id, "post", it.text.take(40), it.text) }

    private fun worlds() = Instant.now().toString().let { now ->
        listOf(MinecraftWorldDto("w1", "Sky Island", hostUserId = "u1", hostName = "Ann Lee", port = 19132, status = "online", hostConnected = true,
            minecraftReady = true, guestCount = 3, createdAt = now, updatedAt = now),
            MinecraftWorldDto("w2", "Castle Ruins", hostUserId = "u7", hostName = "Oleg Smirnov", port = 19133, passwordProtected = true, createdAt = now, updatedAt = now))
    }

    /** A solid square in a colour taken from the id. */
    private fun avatar(id: String): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.getHSBColor((id.hashCode() and 0xffff) / 65535f, 0.45f, 0.8f); fillRect(0, 0, 64, 64); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val q = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }
            route(ex, ex.requestURI.path.trim('/').split("/"), q, ex.requestBody.readBytes().decodeToString())
        } catch (f: Fail) {
            ok(f.error, f.status)
        } catch (e: RuntimeException) { // a malformed body, number or path
            ok(ApiError("bad_request", e.message.orEmpty()), 400)
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    companion object {
        /** One thread runs every request and the viewer ticks, so the data needs no locks. */
        fun start(port: Int) = StubServer(HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)).apply {
            http.createContext("/", ::handle)
            http.executor = thread
            thread.scheduleAtFixedRate(::tick, 5, 5, TimeUnit.SECONDS)
            http.start()
        }
    }
}

/** Starts the stand-in on 127.0.0.1 at the port from args, else PICKLE_STUB_PORT, else 8787, and prints its address. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: System.getenv("PICKLE_STUB_PORT")?.toInt() ?: 8787
    println(StubServer.start(port).baseUrl)
}
