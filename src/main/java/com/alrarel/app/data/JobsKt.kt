package com.alrarel.app.data

val JOBS_BASE: String get() = backendUrl("https://jobs.service.example", "/jobs")

// Maps Arabic yeh/kaf to their Persian forms and collapses whitespace.
private fun normalizeFa(s: String): String =
    s.trim().replace('\u064A', '\u06CC').replace('\u0643', '\u06A9').replace(Regex("\\s+"), " ").lowercase()

/**
 * Score ladder: 100 exact, 84 prefix, 72 substring, 60 when every name word overlaps a query word,
 * else 0. Texts under two characters score 0.
 */
private fun nameScore(query: String, name: String): Int {
    val q = normalizeFa(query)
    val n = normalizeFa(name)
    if (q.length < 2 || n.length < 2) return 0
    if (q == n) return 100
    if (q.startsWith(n) || n.startsWith(q)) return 84
    if (q.contains(n) || n.contains(q)) return 72
    val words = q.split(" ").filter { it.length > 1 }
    val nw = n.split(" ").filter { it.length > 1 }
    // Single-character words are dropped on both sides, so they never decide a match.
    if (nw.isNotEmpty() && nw.all { wn -> words.any { w -> w.contains(wn) || wn.contains(w) } }) return 60
    return 0
}

fun matchJobTree(categories: List<Category>, query: String): JobTreeMatch? {
    if (normalizeFa(query).length < 2) return null
    var best: JobTreeMatch? = null

    fun consider(score: Int, cat: Long, sub: Long?, path: List<String>) {
        // Any nonzero score from nameScore passes, since its lowest nonzero score is 60.
        if (score < 40) return
        val prev = best
        // On equal scores the deeper path wins, so a subcategory beats its parent. Otherwise the
        // first node found keeps the place.
        if (prev == null || score > prev.score || (score == prev.score && path.size > prev.path.size)) {
            best = JobTreeMatch(cat, sub, path, score)
        }
    }

    fun walk(cat: Category, list: List<Subcategory>, path: List<String>) {
        list.forEach { s ->
            val nextPath = path + s.name
            consider(nameScore(query, s.name), cat.id, s.id, nextPath)
            if (s.children.isNotEmpty()) walk(cat, s.children, nextPath)
        }
    }

    categories.forEach { c ->
        consider(nameScore(query, c.name), c.id, null, listOf(c.name))
        walk(c, c.subcategories, listOf(c.name))
    }
    return best
}
