package app.garlerex.keyboard.domain

/**
 * Minimal MIME-pattern matcher for `EditorInfo.contentMimeTypes` declarations.
 *
 * Supports exact types ("image/png"), full wildcards ("&#42;/&#42;", "&#42;"), and
 * top-level wildcards ("image/&#42;"). A wildcard item MIME only matches a full
 * wildcard pattern. Pure.
 */
object MimeMatcher {
    fun matches(pattern: String?, mime: String?): Boolean {
        if (pattern.isNullOrBlank() || mime.isNullOrBlank()) return false
        val p = pattern.trim().lowercase()
        val m = mime.trim().lowercase()
        if (p == "*" || p == "*/*") return true
        if (m == "*" || m == "*/*") return false
        val (pType, pSub) = split(p) ?: return false
        val (mType, mSub) = split(m) ?: return false
        val typeOk = pType == "*" || pType == mType
        val subOk = pSub == "*" || pSub == mSub
        return typeOk && subOk
    }

    private fun split(mime: String): Pair<String, String>? {
        val i = mime.indexOf('/')
        // This rejects "image", "/png" and "image/". The type and subtype must both be non-empty.
        if (i <= 0 || i == mime.length - 1) return null
        return mime.substring(0, i) to mime.substring(i + 1)
    }
}
