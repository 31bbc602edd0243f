// Stand-in for the app's API server, which can't be had here: a small in-memory replacement written
// from the app's calls.
package com.example.apiserver

import com.example.comiexhibitionhelper.data.model.Discount
import com.example.comiexhibitionhelper.data.model.DiscountDto
import com.example.comiexhibitionhelper.data.model.Good
import com.example.comiexhibitionhelper.data.model.GoodDto
import com.example.comiexhibitionhelper.data.model.Group
import com.example.comiexhibitionhelper.data.model.SaveTicketsDto
import com.example.comiexhibitionhelper.data.model.Tag
import com.example.comiexhibitionhelper.data.model.Ticket
import com.example.comiexhibitionhelper.data.model.TicketGood
import com.example.comiexhibitionhelper.data.static_.LatestVersionInfo
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The API server of remote mode, on 127.0.0.1 at [requestedPort] (0: any free port, see [port]).
 * Every API call must carry `Authorization: <token>` (the raw token) or gets 401. Bodies are bare
 * JSON in the app's own model classes; a field left out is its default. It also plays the update
 * host: `GET /version/latest.json` gives `{"url", "version"}` naming [updateVersion] (404 when
 * null) and the url serves [apk]; these two need no token. One data set for all groups; items
 * carry the id of the first group (0 before any). Ids come from one sequence shared by all kinds.
 */
class ApiServer(
  private val requestedPort: Int = 0,
  private val token: String,
  private val updateVersion: String? = null,
  private val apk: ByteArray = ByteArray(0),
) {
  private class HttpError(val code: Int, message: String) : Exception(message)
  private class Reply(val code: Int, val type: String, val bytes: ByteArray)

  private data class GoodRow(
    val id: Int, val name: String, val price: Double, val stock: Int, val remark: String?,
    val img: String?, val setIds: String?, val uuid: String?, val tagIds: List<Int>,
  )
  private class TicketRow(val id: Int, var total: Double, val createTime: String)
  private class LineRow(val id: Int, val ticketId: Int, val goodId: Int, var number: Int)

  private val encoder = Json
  private val decoder = Json { ignoreUnknownKeys = true; explicitNulls = false }

  private val groups = LinkedHashMap<Int, String>()
  private val goods = LinkedHashMap<Int, GoodRow>()
  private val tags = LinkedHashMap<Int, String>()
  private val tickets = LinkedHashMap<Int, TicketRow>()
  private val lines = LinkedHashMap<Int, LineRow>()
  private val discounts = LinkedHashMap<Int, DiscountDto>()
  private var lastId = 0

  private var server: HttpServer? = null

  /** The port bound, known once started. */
  val port: Int get() = server?.address?.port ?: error("The server is not started")

  /** The address to hand to initNet: "http://127.0.0.1:PORT/". */
  val url: String get() = "http://127.0.0.1:$port/"

  fun start(): ApiServer {
    server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0).apply {
      createContext("/") { handle(it) }
      start()
    }
    return this
  }

  fun stop() {
    server?.stop(0)
    server = null
  }

  @Synchronized
  private fun handle(exchange: HttpExchange) {
    try {
      val reply = reply(exchange)
      exchange.responseHeaders.add("Content-Type", reply.type)
      exchange.sendResponseHeaders(reply.code, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
      if (reply.bytes.isNotEmpty()) exchange.responseBody.write(reply.bytes)
    } finally {
      exchange.close()
    }
  }

  private fun reply(exchange: HttpExchange): Reply = try {
    val segments = exchange.requestURI.path.split('/').filter { it.isNotEmpty() }
    val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
      val (name, value) = (it.split('=', limit = 2) + "").take(2).map { part -> URLDecoder.decode(part, "UTF-8") }
      name to value
    }
    val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
    route(exchange.requestMethod, segments, query, body, exchange.requestHeaders.getFirst("Authorization"))
  } catch (e: HttpError) {
    Reply(e.code, "text/plain; charset=utf-8", e.message.orEmpty().toByteArray())
  } catch (e: SerializationException) {
    Reply(400, "text/plain; charset=utf-8", (e.message ?: "Bad JSON").toByteArray())
  } catch (e: IllegalArgumentException) {
    Reply(400, "text/plain; charset=utf-8", (e.message ?: "Bad request").toByteArray())
  }

  private fun route(method: String, segments: List<String>, query: Map<String, String>, body: String, auth: String?): Reply {
    // Numeric segments become {id}, so "POST goods/12" is matched as "POST goods/{id}".
    val key = method + " " + segments.joinToString("/") { if (it.toIntOrNull() != null) "{id}" else it }
    val id = segments.lastOrNull()?.toIntOrNull() ?: 0
    when (key) {
      "GET version/latest.json" -> {
        val version = updateVersion ?: throw HttpError(404, "No update published")
        return json(LatestVersionInfo.serializer(), LatestVersionInfo(url + APK_PATH, version))
      }
      "GET $APK_PATH" -> return Reply(200, "application/vnd.android.package-archive", apk)
    }
    if (auth != token) throw HttpError(401, "Wrong or missing token")
    return when (key) {
      "GET goods" -> json(ListSerializer(Good.serializer()), goods.values.map { fullGood(it) })
      "POST goods" -> {
        val dto = decoder.decodeFromString(GoodDto.serializer(), body)
        val row = GoodRow(++lastId, dto.name, dto.price, dto.stock, dto.remark, dto.img, dto.setIds,
          dto.uuid ?: UUID.randomUUID().toString(), tagIdsOf(dto.tags))
        goods[row.id] = row
        json(Good.serializer(), fullGood(row))
      }
      "POST goods/{id}" -> {
        val old = goodRow(id)
        val dto = decoder.decodeFromString(GoodDto.serializer(), body)
        // A set's members and the uuid stay when the edit leaves them out.
        val row = old.copy(name = dto.name, price = dto.price, stock = dto.stock, remark = dto.remark, img = dto.img,
          setIds = dto.setIds ?: old.setIds, uuid = dto.uuid ?: old.uuid, tagIds = tagIdsOf(dto.tags))
        goods[id] = row
        json(Good.serializer(), fullGood(row))
      }
      "DELETE goods/{id}" -> {
        val row = goodRow(id)
        if (lines.values.any { it.goodId == id }) throw HttpError(409, "Good $id has been sold")
        goods.remove(id)
        json(Good.serializer(), flatGood(row))
      }
      "GET tag" -> json(ListSerializer(Tag.serializer()), tags.keys.map { tag(it) })
      "POST tag" -> {
        val name = objectOf(body).string("name") ?: throw HttpError(400, "No name")
        // A name already taken gives the tag that has it.
        val tagId = tags.entries.firstOrNull { it.value == name }?.key ?: (++lastId).also { tags[it] = name }
        json(Tag.serializer(), tag(tagId))
      }
      "DELETE tag/{id}" -> {
        val deleted = tag(id)
        tags.remove(id)
        goods.replaceAll { _, row -> row.copy(tagIds = row.tagIds - id) }
        json(Tag.serializer(), deleted)
      }
      "GET tickets" -> json(ListSerializer(Ticket.serializer()), tickets.values.map { ticket(it) })
      "GET tickets/{id}" -> json(Ticket.serializer(), ticket(ticketRow(id)))
      "POST tickets" -> {
        val dto = decoder.decodeFromString(SaveTicketsDto.serializer(), body)
        dto.ticketGoods.forEach { goodRow(it.goodId, 400) }
        val row = TicketRow(++lastId, dto.ticketGoods.sumOf { it.number * it.price },
          Instant.now().truncatedTo(ChronoUnit.MILLIS).toString())
        tickets[row.id] = row
        dto.ticketGoods.forEach { val line = LineRow(++lastId, row.id, it.goodId, it.number); lines[line.id] = line }
        json(Ticket.serializer(), ticket(row))
      }
      "DELETE tickets/{id}" -> {
        val deleted = ticket(ticketRow(id))
        tickets.remove(id)
        lines.values.removeAll { it.ticketId == id }
        json(Ticket.serializer(), deleted)
      }
      "GET ticket-goods/ticket-id/{id}" -> {
        ticketRow(id)
        json(ListSerializer(TicketGood.serializer()), lines.values.filter { it.ticketId == id }.map { ticketGood(it) })
      }
      "POST ticket-goods" -> {
        val obj = objectOf(body)
        val ticketId = obj.int("ticketId") ?: throw HttpError(400, "No ticketId")
        val goodId = obj.int("goodId") ?: throw HttpError(400, "No goodId")
        val number = obj.int("number") ?: throw HttpError(400, "No number")
        ticketRow(ticketId, 400)
        goodRow(goodId, 400)
        val line = LineRow(++lastId, ticketId, goodId, number)
        lines[line.id] = line
        updateTotal(ticketId)
        json(TicketGood.serializer(), ticketGood(line))
      }
      "POST ticket-goods/{id}" -> {
        val line = lines[id] ?: throw HttpError(404, "No ticket line $id")
        line.number = objectOf(body).int("number") ?: throw HttpError(400, "No number")
        updateTotal(line.ticketId)
        json(TicketGood.serializer(), ticketGood(line))
      }
      "DELETE ticket-goods/{id}" -> {
        val line = lines.remove(id) ?: throw HttpError(404, "No ticket line $id")
        updateTotal(line.ticketId)
        json(TicketGood.serializer(), ticketGood(line))
      }
      "GET discounts" -> json(ListSerializer(Discount.serializer()), discounts.keys.map { discount(it) })
      "POST discounts", "POST discounts/{id}" -> {
        val dto = decoder.decodeFromString(DiscountDto.serializer(), body)
        dto.goodId?.let { goodRow(it, 400) }
        val discountId = if (key == "POST discounts") ++lastId else id.also { discount(it) }
        discounts[discountId] = dto
        json(Discount.serializer(), discount(discountId))
      }
      "DELETE discounts/{id}" -> {
        val deleted = discount(id)
        discounts.remove(id)
        json(Discount.serializer(), deleted)
      }
      "GET group/by-name" -> {
        val name = query["name"] ?: throw HttpError(400, "No name")
        val group = groups.entries.firstOrNull { it.value == name }?.let { Group(it.key, it.value) }
        json(Group.serializer().nullable, group)
      }
      "POST group", "POST group/{id}" -> {
        val name = objectOf(body).string("name") ?: throw HttpError(400, "No name")
        if (key == "POST group/{id}" && id !in groups) throw HttpError(404, "No group $id")
        if (groups.any { it.value == name && it.key != id }) throw HttpError(409, "Group $name exists")
        val groupId = if (key == "POST group") ++lastId else id
        groups[groupId] = name
        json(Group.serializer(), Group(groupId, name))
      }
      else -> throw HttpError(404, "No such call: $key")
    }
  }

  private fun <T> json(serializer: KSerializer<T>, value: T) =
    Reply(200, "application/json; charset=utf-8", encoder.encodeToString(serializer, value).toByteArray())

  private fun objectOf(body: String): JsonObject = decoder.parseToJsonElement(body).jsonObject
  private fun JsonObject.string(name: String) = get(name)?.jsonPrimitive?.contentOrNull
  private fun JsonObject.int(name: String) = get(name)?.jsonPrimitive?.intOrNull

  private fun groupId() = groups.keys.firstOrNull() ?: 0

  private fun goodRow(id: Int, code: Int = 404) = goods[id] ?: throw HttpError(code, "No good $id")
  private fun ticketRow(id: Int, code: Int = 404) = tickets[id] ?: throw HttpError(code, "No ticket $id")

  /** The ids of the tags named, adding the names not known yet. */
  private fun tagIdsOf(names: List<String>) = names.distinct().map { name ->
    tags.entries.firstOrNull { it.value == name }?.key ?: (++lastId).also { tags[it] = name }
  }

  private fun flatGood(row: GoodRow) = Good(row.id, groupId = groupId(), name = row.name, price = row.price,
    stock = row.stock, remark = row.remark, img = row.img, setIds = row.setIds, uuid = row.uuid)

  /** With its tags and the ticket lines that sold it (their sum is its sold count). */
  private fun fullGood(row: GoodRow) = flatGood(row).copy(
    tags = row.tagIds.map { Tag(tags.getValue(it), it) },
    ticketGoods = lines.values.filter { it.goodId == row.id }.map { ticketGood(it) },
  )

  private fun tag(id: Int) = Tag(tags[id] ?: throw HttpError(404, "No tag $id"), id,
    goods.values.filter { id in it.tagIds }.map { flatGood(it) })

  private fun ticketGood(line: LineRow) =
    TicketGood(line.id, ticketId = line.ticketId, number = line.number, good = flatGood(goods.getValue(line.goodId)), goodId = line.goodId)

  private fun ticket(row: TicketRow) = Ticket(row.id, groupId = groupId(), total = row.total,
    ticketGoods = lines.values.filter { it.ticketId == row.id }.map { ticketGood(it) }, createTime = row.createTime)

  /** The lines' number * the goods' price, as a ticket edited locally is priced. */
  private fun updateTotal(ticketId: Int) {
    tickets[ticketId]?.total = lines.values.filter { it.ticketId == ticketId }.sumOf { it.number * goods.getValue(it.goodId).price }
  }

  private fun discount(id: Int): Discount {
    val dto = discounts[id] ?: throw HttpError(404, "No discount $id")
    return Discount(id, dto.name, dto.type, groupId = groupId(), conditionPrice = dto.conditionPrice,
      good = dto.goodId?.let { goods[it] }?.let { flatGood(it) }, goodId = dto.goodId, goodNum = dto.goodNum,
      reductionPrice = dto.reductionPrice, isActive = dto.isActive, remark = dto.remark)
  }

  companion object {
    /** Where the update manifest points for the APK. */
    const val APK_PATH = "download/latest-release.apk"
  }
}

/** Usage: PORT TOKEN [UPDATE_VERSION [APK_FILE]]; runs until killed. */
fun main(args: Array<String>) {
  require(args.size >= 2) { "Usage: PORT TOKEN [UPDATE_VERSION [APK_FILE]]" }
  val version = args.getOrNull(2)
  val apk = args.getOrNull(3)?.let { File(it).readBytes() } ?: "Stand-in APK of version $version".toByteArray()
  val server = ApiServer(args[0].toInt(), args[1], version, apk).start()
  Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
  println("API server stand-in at ${server.url} (update manifest at ${server.url}version/latest.json)")
  Thread.currentThread().join()
}
