/*
 * Sends JSON over HTTP or HTTPS to a hub at base. When base is https and a fingerprint is given,
 * every connection uses an SSL factory that accepts the server only if the SHA-256 of its
 * certificate, in hex, equals that fingerprint. call turns failures into VaultError with
 * user-facing text, and register and login build on it. data and raw return the status with the
 * body so the caller can decide. A non-empty token is sent as a Bearer header on every later
 * request.
 */
package app.beam.share

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import org.json.JSONObject

/// HTTP-клиент к хабу с пином отпечатка сертификата.
class HubClient(private val base: String, private val fingerprint: String = "", var token: String = "") {

    /// TLS с пином: принимаем сертификат ТОЛЬКО с тем самым SHA-256.
    private val factory: SSLSocketFactory? =
        if (base.startsWith("https") && fingerprint.isNotEmpty()) {
            // The fingerprint is lowercased once so that input in either case is compared in
            // lowercase against toHex(digest).
            val pin = fingerprint.lowercase()
            val manager = object : X509TrustManager {
                override fun checkClientTrusted(c: Array<out X509Certificate>, a: String) {}
                override fun checkServerTrusted(c: Array<out X509Certificate>, a: String) {
                    // Only the first certificate of the chain is hashed, and no issuer or chain
                    // validation is done, so the pin alone decides acceptance.
                    val digest = MessageDigest.getInstance("SHA-256").digest(c[0].encoded)
                    if (toHex(digest) != pin) throw CertificateException("pin")
                }
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
            val ctx = SSLContext.getInstance("TLS")
            ctx.init(null, arrayOf(manager), null)
            ctx.socketFactory
        } else null

    /// Один HTTP-вызов JSON: тело (или null) → разобранный ответ.
    /// Ответ вне 2xx превращается в VaultError с понятным текстом.
    fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val conn = (URL(base + path).openConnection() as HttpURLConnection)
        (conn as? HttpsURLConnection)?.let {
            // While the pinned factory is set, hostname verification accepts every name, which
            // leaves the fingerprint as the only check; plain http or an empty fingerprint keeps
            // the default behaviour.
            factory?.let { f -> it.sslSocketFactory = f; it.hostnameVerifier = HostnameVerifier { _, _ -> true } }
        }
        conn.requestMethod = method
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            runCatching { conn.outputStream.use { it.write(body.toString().toByteArray()) } }
                .getOrElse { throw VaultError("Нет связи с сервером") }
        }
        // Writing the body, or else reading responseCode, performs the exchange, so a connection
        // failure surfaces there as a VaultError.
        val status = runCatching { conn.responseCode }
            .getOrElse { throw VaultError("Нет связи с сервером") }
        // Statuses of 400 and above read errorStream, which may be null, and that yields an empty
        // string.
        val text = (if (status < 400) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        // An empty or non-JSON body becomes an empty object; for example, a 500 response with an
        // HTML body falls through to the generic message that contains the status.
        val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
        // 401 от логина — неверный логин/пароль, от прочих /v1/auth — неверный код,
        // от любого другого вызова — просим войти заново.
        if (status == 401) throw VaultError(
            if (path == "/v1/auth/login") "Неверный логин или пароль"
            else if (path.startsWith("/v1/auth")) "Код не подошёл или устарел"
            else "Нужно войти заново")
        // The specific statuses are checked before the generic range check, so a 409 on any path
        // reports a taken login instead of the server's error field.
        if (status == 403 && path == "/v1/auth/register")
            throw VaultError("Неверный ключ регистрации")
        if (status == 409) throw VaultError("Такой логин уже занят")
        if (status == 429) throw VaultError("Слишком много попыток, подождите несколько минут")
        if (status !in 200..299) throw VaultError(json.optString("error", "Сервер ответил $status"))
        return json
    }

    /// Регистрация/вход — обёртки вокруг call с auth_key и выдачей токена.
    fun register(login: String, password: String, invite: String, device: String): Pair<String, String> {
        // The plain password is never sent: the value Crypto.authKey returns for login and
        // password goes under the password key, and the login is lowercased.
        val j = call("POST", "/v1/auth/register", JSONObject()
            .put("login", login.lowercase()).put("password", Crypto.authKey(login, password))
            .put("invite", invite).put("device", device))
        // Missing fields become empty strings, so the caller gets a blank token or email rather
        // than an error.
        return j.optString("token") to j.optString("email")
    }
    fun login(login: String, password: String, device: String): Pair<String, String> {
        val j = call("POST", "/v1/auth/login", JSONObject()
            .put("login", login.lowercase()).put("password", Crypto.authKey(login, password))
            .put("device", device))
        return j.optString("token") to j.optString("email")
    }

    /// Сырой запрос → (статус, тело); без связи — (0, пусто).
    fun data(method: String, path: String): Pair<Int, ByteArray> {
        val conn = (URL(base + path).openConnection() as HttpURLConnection)
        (conn as? HttpsURLConnection)?.let {
            factory?.let { f -> it.sslSocketFactory = f; it.hostnameVerifier = HostnameVerifier { _, _ -> true } }
        }
        conn.requestMethod = method
        conn.connectTimeout = 15_000; conn.readTimeout = 30_000
        if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
        // Any failure to get a status returns 0 with an empty body instead of throwing.
        val status = runCatching { conn.responseCode }.getOrElse { return 0 to ByteArray(0) }
        val stream = if (status < 400) conn.inputStream else conn.errorStream
        return status to (stream?.use { it.readBytes() } ?: ByteArray(0))
    }

    /// Сырой JSON-запрос: в отличие от call(), ошибки не превращаются в VaultError,
    /// а отдаются со статусом как есть. Разрешены только /v1/sync/… и /v1/logout.
    fun raw(method: String, path: String, body: Any?): Pair<Int, Any> {
        // Paths outside the allowed set are refused locally with a made-up 400, and no request is
        // sent.
        if (!path.startsWith("/v1/sync/") && path != "/v1/logout")
            return 400 to JSONObject().put("error", "not allowed")
        val conn = (URL(base + path).openConnection() as HttpURLConnection)
        (conn as? HttpsURLConnection)?.let {
            factory?.let { f -> it.sslSocketFactory = f; it.hostnameVerifier = HostnameVerifier { _, _ -> true } }
        }
        conn.requestMethod = method
        conn.connectTimeout = 15_000; conn.readTimeout = 30_000
        if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
        // JSONObject.NULL counts as no body, so neither Content-Type nor the output stream is set.
        if (body != null && body != JSONObject.NULL) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            runCatching { conn.outputStream.use { it.write(body.toString().toByteArray()) } }
                .getOrElse { return 0 to JSONObject().put("error", "Нет связи с сервером") }
        }
        val status = runCatching { conn.responseCode }
            .getOrElse { return 0 to JSONObject().put("error", "Нет связи с сервером") }
        val text = (if (status < 400) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        // Unlike call, 4xx and 5xx responses return here with their parsed body, and a body that
        // is not a JSON object becomes an empty object.
        val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
        return status to json
    }
}
