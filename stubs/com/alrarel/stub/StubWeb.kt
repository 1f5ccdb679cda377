// Stand-in for the app's backend, for local runs and tests: Geo and Jobs over the seed's places and
// category tree, media (uploads and generated images), the map and place-picker pages, site pages
// and link previews.
package com.alrarel.stub

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import javax.imageio.ImageIO

object StubWeb {
    fun register(r: Router) = with(r) {
        // ---------- Geo ----------
        on("GET", "/geo/api/reverse") { q ->
            val lat = q.qDouble("lat"); val lon = q.qDouble("lon")
            Bare(nearest(q.store, lat, lon)?.let { placeJson(it) } ?: mapOf("success" to false, "message" to "مکانی در این نزدیکی پیدا نشد"))
        }
        on("GET", "/geo/api/suggest") { q ->
            val needle = norm(q.q("q").orEmpty())
            val lat = q.qDouble("lat"); val lon = q.qDouble("lon")
            val hits = q.store.places.filter { p -> needle.isEmpty() || listOf(p.name, p.city, p.province, p.road).any { norm(it.orEmpty()).contains(needle) } }
                .sortedBy { p -> if (lat != null && lon != null) km(lat, lon, p.lat, p.lon) else 0.0 }
            Bare(mapOf("success" to true, "items" to hits.take(q.qInt("limit", 6).coerceIn(1, 50)).map { placeJson(it) }))
        }

        // ---------- Jobs ----------
        on("GET", "/jobs/api/suggest") { q ->
            val hits = jobHits(q.store, q.q("q").orEmpty()).take(q.qInt("limit", 12).coerceIn(1, 50))
            Bare(mapOf("success" to true, "items" to hits.map { (n, score) ->
                val path = q.store.pathOf(n.id)
                linkedMapOf("id" to n.id, "name" to n.name, "matched" to n.name, "category_id" to n.categoryId, "category" to path.first().name,
                    "parent_id" to n.parentId, "path" to path.map { it.name },
                    "score" to score, "other" to false, "leaf" to n.children.isEmpty())
            }))
        }
        on("POST", "/jobs/api/resolve") { q -> resolveJob(q) }

        // ---------- media ----------
        on("GET", "/media/uploads/{key}") { q ->
            val (type, bytes) = q.store.uploads[q.params["key"]] ?: fail(404, "فایل پیدا نشد")
            Raw(200, type, bytes)
        }
        on("GET", "/media/seed/{name}") { q ->
            val name = q.params["name"]!!.removeSuffix(".png")
            val id = name.substringAfter('-').toLongOrNull() ?: fail(404, "تصویر پیدا نشد")
            if (name.startsWith("card-")) q.store.cards[id] ?: fail(404, "تصویر پیدا نشد") else q.store.users[id] ?: fail(404, "تصویر پیدا نشد")
            Raw(200, "image/png", png(name, 240, 240))
        }
        on("GET", "/media/print/{name}") { q ->
            val id = q.params["name"]!!.removePrefix("card-").removeSuffix(".png").toLongOrNull() ?: fail(404, "فایل پیدا نشد")
            if (q.store.cards[id]?.printPaid != true) fail(403, "هزینه چاپ این کارت پرداخت نشده است")
            Raw(200, "image/png", png("card-$id", 1050, 600))
        }

        // ---------- pages ----------
        on("GET", "/map") { _ -> html(MAP_PAGE) }
        on("GET", "/picker") { _ -> html(PICKER_PAGE) }
        on("GET", "/card/{id}") { q ->
            val c = q.store.card(q.id()); val o = q.store.users[c.userId]!!
            html(page(c.name.orEmpty(), "<img src=\"${esc(q.store.abs(q.base, c.image))}\" width=120><p>${esc(c.description)}</p>" +
                "<p>${esc(c.phone)} — ${esc(c.address)}</p><p><a href=\"${esc(q.store.profileUrl(q.base, o))}\">${esc(o.profile["business_name"] as String? ?: o.name)}</a></p>"))
        }
        on("GET", "/@{slug}") { q -> profilePage(q, q.store.slugOwner(q.params["slug"]!!) ?: fail(404, "صفحه پیدا نشد")) }
        on("GET", "/") { q ->
            q.qLong("vcardi_user")?.let { return@on profilePage(q, q.store.user(it)) }
            html(page("خانه", (q.q("ref")?.let { "<p>کد معرف: ${esc(it)}</p>" } ?: "") + q.store.liveCards().filter { it.inFeed }
                .joinToString("", "<ul>", "</ul>") { "<li><a href=\"/card/${it.id}/\">${esc(it.name)}</a></li>" }))
        }
        on("GET", "/sso") { q ->
            val uid = q.store.ssoTickets.remove(q.q("ticket").orEmpty()) ?: return@on Raw(403, "text/html; charset=utf-8", page("ورود", "<p>بلیت ورود نامعتبر یا مصرف‌شده است.</p>").toByteArray())
            val u = q.store.user(uid); val to = q.q("redirect") ?: "/"
            html(page("ورود", "<p>وارد شدید: ${esc(u.name)}</p><p>اعتبار: ${u.credits}</p><p><a href=\"${esc(to)}\">ادامه</a></p>"))
        }
    }

    fun nearest(s: Store, lat: Double?, lon: Double?, maxKm: Double = 30.0): Place? {
        if (lat == null || lon == null) return null
        return s.places.minByOrNull { km(lat, lon, it.lat, it.lon) }?.takeIf { km(lat, lon, it.lat, it.lon) <= maxKm }
    }

    private fun placeJson(p: Place) = linkedMapOf("success" to true, "display_name" to listOfNotNull(p.name, p.road, p.city, p.province).joinToString("، "),
        "name" to p.name, "lat" to p.lat, "lon" to p.lon, "province" to p.province, "city" to p.city,
        "address" to linkedMapOf("city" to p.city, "state" to p.province, "road" to p.road))

    private fun norm(s: String) = s.trim().lowercase().replace('ي', 'ی').replace('ك', 'ک').replace("\u200c", " ").replace(Regex("\\s+"), " ")

    /** Nodes of the category tree scored against [text]: 1 equal, 0.9 prefix, 0.7 contained, 0.5 a shared word. */
    private fun jobHits(s: Store, text: String): List<Pair<Node, Double>> {
        val t = norm(text)
        if (t.isEmpty()) return emptyList()
        return s.allNodes().mapNotNull { n ->
            val name = norm(n.name)
            val score = when {
                name == t -> 1.0
                name.startsWith(t) || t.startsWith(name) -> 0.9
                name.contains(t) || t.contains(name) -> 0.7
                name.split(' ').any { w -> w.length > 1 && w in t.split(' ') } -> 0.5
                else -> return@mapNotNull null
            }
            n to score
        }.sortedWith(compareByDescending<Pair<Node, Double>> { it.second }.thenByDescending { s.pathOf(it.first.id).size })
    }

    private fun resolveJob(q: Req): Any {
        val s = q.store; val b = q.body
        val title = b.text("title") ?: fail(422, "عنوان شغل را وارد کنید")
        val best = jobHits(s, title).firstOrNull()
        val other = b.bool("other") == true
        fun answer(n: Node, created: Boolean, review: Boolean, jobTitle: String) = Bare(linkedMapOf("success" to true, "created" to created,
            "category_id" to n.categoryId, "subcategory_id" to if (n.id == n.categoryId) 0L else n.id, "job_title" to jobTitle,
            "canonical" to n.name, "path" to s.pathOf(n.id).map { it.name }, "needs_review" to review))
        if (best != null && best.second >= 0.9) return answer(best.first, false, false, best.first.name)
        if (other) {
            val catId = b.long("category_id")?.takeIf { it > 0 } ?: fail(422, "دسته شغل را انتخاب کنید")
            val parent = s.allNodes().firstOrNull { it.id == (b.long("parent_id")?.takeIf { it > 0 } ?: catId) && it.categoryId == catId }
                ?: fail(404, "دسته شغل پیدا نشد")
            val n = Node(s.nextId(), catId, if (parent.id == catId) null else parent.id, title, null, null, null)
            parent.children += n
            return answer(n, true, true, title)
        }
        if (best != null) return answer(best.first, false, true, title)
        fail(404, "شغلی با این عنوان پیدا نشد")
    }

    /** Previews only the stand-in's own card and profile links (no outside fetch); other links get null. */
    fun preview(q: Req, url: String): Map<String, Any?>? {
        val s = q.store
        val host = runCatching { URI(url).host }.getOrNull()
        fun out(type: String, title: String?, description: String?, image: String?, cardId: Long?, userId: Long?) = linkedMapOf(
            "type" to type, "url" to url, "title" to title, "description" to description, "image" to s.abs(q.base, image),
            "site_name" to host, "domain" to host, "card_id" to cardId, "user_id" to userId)
        Regex("/card/(\\d+)|vcardi_card=(\\d+)").find(url)?.let { m ->
            val c = s.cards[(m.groupValues[1].ifEmpty { m.groupValues[2] }).toLong()]?.takeIf { !it.deleted } ?: return null
            return out("card", c.name, c.description, c.image, c.id, c.userId)
        }
        val u = Regex("/@([^/?#]+)").find(url)?.let { s.slugOwner(it.groupValues[1]) }
            ?: Regex("vcardi_user=(\\d+)").find(url)?.let { s.users[it.groupValues[1].toLong()] }
            ?: return null
        if (u.deleted) return null
        return out("profile", u.profile["business_name"] as String? ?: u.name, u.profile["business_description"] as String?,
            u.profile["profile_image"] as String? ?: u.avatarUrl, null, u.id)
    }

    private fun profilePage(q: Req, u: User): Raw = html(page(u.profile["business_name"] as String? ?: u.name,
        "<p>${esc(u.profile["business_description"] as String?)}</p>" + q.store.liveCards().filter { it.userId == u.id }
            .joinToString("", "<ul>", "</ul>") { "<li><a href=\"/card/${it.id}/\">${esc(it.name)}</a></li>" }))

    /** A flat image whose colour follows its name, with a darker band; the same name always gives the same picture. */
    private fun png(name: String, w: Int, h: Int): ByteArray {
        System.setProperty("java.awt.headless", "true")
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        val color = Color.getHSBColor((name.hashCode() and 0xffff) / 65535f, 0.55f, 0.85f)
        g.color = color; g.fillRect(0, 0, w, h)
        g.color = color.darker(); g.fillRect(0, h * 2 / 3, w, h / 3)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun html(body: String) = Raw(200, "text/html; charset=utf-8", body.toByteArray())

    fun esc(s: String?) = s.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun page(title: String, body: String) = "<!doctype html><html dir=\"rtl\"><head><meta charset=\"utf-8\">" +
        "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>${esc(title)}</title></head><body><h1>${esc(title)}</h1>$body</body></html>"

    private const val HEAD = """<!doctype html><html dir="rtl"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<style>body{font-family:sans-serif;margin:0;padding:8px}li{padding:6px 0;border-bottom:1px solid #ddd;list-style:none}
ul{padding:0}button{margin:2px}.sel{background:#fef3c7}#status{color:#555;font-size:13px}</style>"""

    /** Map stand-in: a list of the map's users and cards instead of a map, with the page functions the app calls. */
    private const val MAP_PAGE = HEAD + """<title>map</title></head><body>
<div id="user-panel">نقشه (نسخه جایگزین، فهرستی)</div><div id="status"></div><ul id="list"></ul>
<script>
var items = [], focus = null;
function bridge() {
  var names = ['AlrarelMap', 'AlrarelMapBridge', 'AlrarelApp', 'AlrarelNative', 'Android'];
  for (var i = 0; i < names.length; i++) { var b = window[names[i]]; if (b && b.openCard) return b; }
  return null;
}
function km(a, b, c, d) {
  var r = Math.PI / 180, x = Math.sin((c - a) * r / 2), y = Math.sin((d - b) * r / 2);
  return 12742 * Math.asin(Math.sqrt(x * x + Math.cos(a * r) * Math.cos(c * r) * y * y));
}
window.map = { invalidateSize: function () {}, setView: function (ll, z) { window.goToLocation(ll[0], ll[1], z); } };
window.goToLocation = function (lat, lng, zoom) {
  focus = { lat: +lat, lng: +lng, zoom: zoom || 16 };
  document.getElementById('status').textContent = 'مرکز: ' + focus.lat.toFixed(4) + ', ' + focus.lng.toFixed(4);
  render();
};
function openItem(kind, id) {
  var b = bridge();
  if (kind === 'card') { if (b) b.openCard(String(id)); else location.href = '/card/' + id + '/'; }
  else { if (b) b.openProfile(String(id)); else location.href = '/?vcardi_user=' + id; }
}
function selectItem(i) {
  var it = items[i], b = bridge();
  if (b && b.onSelect) b.onSelect(it.kind, JSON.stringify(it.data));
  var rows = document.querySelectorAll('#list li');
  for (var k = 0; k < rows.length; k++) rows[k].className = (String(k) === String(i)) ? 'sel' : '';
}
function route(i) {
  var it = items[i], u = 'geo:' + it.lat + ',' + it.lng + '?q=' + it.lat + ',' + it.lng, b = bridge();
  if (b) b.openExternal(u); else location.href = u;
}
function render() {
  if (focus) items.sort(function (a, b) { return km(focus.lat, focus.lng, a.lat, a.lng) - km(focus.lat, focus.lng, b.lat, b.lng); });
  var ul = document.getElementById('list'); ul.innerHTML = '';
  items.forEach(function (it, i) {
    var li = document.createElement('li');
    var d = focus ? ' (' + km(focus.lat, focus.lng, it.lat, it.lng).toFixed(1) + ' km)' : '';
    li.setAttribute('data-kind', it.kind); li.setAttribute('data-id', it.id);
    li.textContent = (it.kind === 'card' ? 'کارت: ' : 'کاربر: ') + it.title + d + ' ';
    li.onclick = function () { selectItem(i); };
    var open = document.createElement('button'); open.textContent = 'باز کردن';
    open.onclick = function (e) { e.stopPropagation(); openItem(it.kind, it.id); };
    var go = document.createElement('button'); go.textContent = 'مسیریابی';
    go.onclick = function (e) { e.stopPropagation(); route(i); };
    li.appendChild(open); li.appendChild(go); ul.appendChild(li);
  });
}
fetch('/api/map/users?all=1&limit=800').then(function (r) { return r.json(); }).then(function (j) {
  var d = j.data || {};
  (d.users || []).forEach(function (u) { items.push({ kind: 'user', id: u.user_id, title: u.business_name || u.display_name, lat: u.latitude, lng: u.longitude, data: u }); });
  (d.cards || []).forEach(function (c) { items.push({ kind: 'card', id: c.id, title: c.card_name, lat: c.latitude, lng: c.longitude, data: c }); });
  render();
});
var qs = new URLSearchParams(location.search);
if (qs.get('lat') && (qs.get('lng') || qs.get('lon'))) window.goToLocation(qs.get('lat'), qs.get('lng') || qs.get('lon'), 16);
</script></body></html>"""

    /** Place-picker stand-in: search and pick from the seed's places; the native side reads the marked place. */
    private const val PICKER_PAGE = HEAD + """<title>picker</title></head><body>
<input id="q" placeholder="جستجوی مکان"> <button id="gps">موقعیت من</button>
<div id="status">مکانی انتخاب نشده است</div><button id="pick" disabled>انتخاب این مکان</button><ul id="list"></ul>
<script>
var marker = null;
window.map = { invalidateSize: function () {} };
function show() {
  document.getElementById('status').textContent = marker ? (marker.display_name || (marker.lat + ', ' + marker.lon)) : 'مکانی انتخاب نشده است';
  document.getElementById('pick').disabled = !marker;
}
function mark(place) { marker = place; marker.success = true; show(); }
window.setNativeLocation = function (lat, lon) {
  mark({ success: true, lat: +lat, lon: +lon, display_name: '' });
  fetch('/geo/api/reverse?lat=' + lat + '&lon=' + lon).then(function (r) { return r.json(); }).then(function (p) {
    if (p.success && marker && marker.lat === +lat && marker.lon === +lon) { p.lat = +lat; p.lon = +lon; mark(p); }
  });
  search();
};
window.alrarelMarkerPlace = function () { return marker ? JSON.stringify(marker) : ''; };
function search() {
  var v = document.getElementById('q').value, near = marker ? '&lat=' + marker.lat + '&lon=' + marker.lon : '';
  fetch('/geo/api/suggest?limit=6&q=' + encodeURIComponent(v) + near).then(function (r) { return r.json(); }).then(function (j) {
    var ul = document.getElementById('list'); ul.innerHTML = '';
    (j.items || []).forEach(function (p) {
      var li = document.createElement('li'); li.textContent = p.display_name;
      li.onclick = function () { mark(p); }; ul.appendChild(li);
    });
  });
}
document.getElementById('q').oninput = search;
document.getElementById('gps').onclick = function () { if (window.AlrarelNative) AlrarelNative.requestGps(); };
document.getElementById('pick').onclick = function () { if (marker && window.AlrarelNative) AlrarelNative.onPlace(JSON.stringify(marker)); };
var qs = new URLSearchParams(location.search);
if (qs.get('lat') && qs.get('lon')) window.setNativeLocation(qs.get('lat'), qs.get('lon')); else search();
</script></body></html>"""
}
