/*
 * Talks to the app's backend over HTTPS with a list of mirror hosts. Each public suspend call
 * switches to the IO dispatcher, builds an OkHttp request per host and passes it to withMirrors.
 * withMirrors tries the hosts in turn, putting the host that last gave a usable result first,
 * until one answers. A fixed set of refusal status codes stops the loop at once with a user-facing
 * ApiException. Transport errors, decode errors and empty collections move on to the next host;
 * lastGoodBase is the only mutable state and is shared by every call.
 */
package site.fendetro.data

import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import site.fendetro.data.model.AccountInfo
import site.fendetro.data.model.AppConfig
import site.fendetro.data.model.AppNotice
import site.fendetro.data.model.AppVersion
import site.fendetro.data.model.Server
import site.fendetro.data.model.SubscriptionStatus
import site.fendetro.vpn.EngineAvailability

object ApiClient {
    /** Built-in hosts first, then [fallbacks], without duplicates. */
    internal fun apiBases(fallbacks: List<String>): List<String> =
        (listOf(
            "https://dl.api-mirror.example:8443",
            "https://app.api-mirror.example:8443",
            "https://api-mirror.example",
        ) + fallbacks).distinct()

    private const val RU_CDN = "https://ru-cdn.api-mirror.example"
    private const val RU_MIRROR = "https://api-mirror.example"
    /** The mirror that last answered; the next request tries it first. */
    @Volatile private var lastGoodBase: String? = null

    /**
     * Built again on each access. The dl host is already built in, so distinct drops it, giving
     * four hosts: dl, app, api-mirror, then RU_CDN last.
     */
    private val bases: List<String> get() = apiBases(listOf("https://dl.api-mirror.example:8443", RU_CDN))

    // Short bounds let a dead/blocked mirror fail in seconds so the next candidate runs promptly.
    private val http = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .build()

    // Tighter client for the version check; `newBuilder()` shares the connection pool with `http`.
    private val versionHttp = http.newBuilder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Extra server fields are ignored, but a missing required field still throws. withMirrors
     * treats that as a failed host and tries the next one.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Marks whether this build carries the Xray engine ("xray" suffix) or not. */
    private val USER_AGENT: String by lazy {
        "FendeTro/1.2.17 Android" +
            if (EngineAvailability.hasClass("libXray.LibXray")) " (xray)" else ""
    }

    /** Fetch and parse the server list of a subscription. */
    suspend fun fetchServers(subId: String, hwid: String, deviceToken: String? = null): List<Server> =
        withContext(Dispatchers.IO) {
            // Checked before any network call, so a bad id throws IllegalArgumentException
            // directly rather than ApiException. It must be 10–64 letters, digits, '=' or '-'.
            require(hwid.matches(Regex("[A-Za-z0-9=-]{10,64}"))) { "Неверный идентификатор устройства" }
            withMirrors({ base ->
                val request = Request.Builder()
                    .url("$base/sub/$subId")
                    .header("User-Agent", USER_AGENT)
                    .header("X-HWID", hwid)
                // A null or blank token sends no Authorization header at all.
                if (!deviceToken.isNullOrBlank()) request.header("Authorization", "Bearer $deviceToken")
                request.build()
            }) { resp ->
                if (!resp.isSuccessful) throw ApiException("Сервер ответил ${resp.code}")
                // The whole body is read while the response is still open, since withMirrors
                // closes it after parse returns. An empty server list is then rejected by
                // withMirrors as a failed host.
                val bytes = resp.body?.bytes() ?: throw ApiException("Пустой ответ")
                SubscriptionParser.parse(bytes)
            }
        }

    /** Registers this device and returns the device token issued by the server. */
    suspend fun registerDevice(
        subId: String,
        enrollmentToken: String? = null,
        deviceToken: String? = null,
        hwid: String? = null,
    ): String =
        withContext(Dispatchers.IO) {
            // Built once outside the loop, so every mirror gets the same body. A token mismatch
            // throws here, before any request.
            val payload = registrationPayload(subId, enrollmentToken, deviceToken, hwid)
            withMirrors({ base ->
                Request.Builder()
                    .url("$base/app/device")
                    .header("User-Agent", USER_AGENT)
                    .post(payload.toRequestBody(jsonMedia))
                    .build()
            }) { resp ->
                if (!resp.isSuccessful) {
                    // This exception ends the loop in withMirrors. A plain ApiException below is
                    // caught there as an ordinary failure, and the next mirror is tried. Codes in
                    // withMirrors' refusal set never reach this branch.
                    if (DeviceEnrollment.isDefinitiveRegistrationStatus(resp.code)) {
                        throw DefinitiveRegistrationException("Сервер не выдал ключ устройства (${resp.code})")
                    }
                    throw ApiException("Сервер не выдал ключ устройства (${resp.code})")
                }
                val body = resp.body ?: throw ApiException("Пустой ответ")
                // A missing token decodes to "" because of DeviceResp's default, and the blank
                // check then rejects it.
                val r = json.decodeFromString<DeviceResp>(body.string())
                if (r.token.isBlank()) throw ApiException("Пустой ключ устройства")
                r.token
            }
        }

    /**
     * Authenticated by the device token. A non-success code outside the refusal set fails only
     * this host.
     */
    suspend fun fetchStatus(subId: String, deviceToken: String): SubscriptionStatus =
        withContext(Dispatchers.IO) {
            withMirrors({ base ->
                Request.Builder()
                    .url("$base/app/status")
                    .header("User-Agent", USER_AGENT)
                    .header("Authorization", "Bearer $deviceToken")
                    .build()
            }) { resp ->
                if (!resp.isSuccessful) throw ApiException("Статус недоступен: ${resp.code}")
                val body = resp.body ?: throw ApiException("Пустой ответ")
                json.decodeFromString<SubscriptionStatus>(body.string())
            }
        }

    /** JSON body for device registration; both tokens are given or neither. */
    internal fun registrationPayload(
        subId: String,
        enrollmentToken: String? = null,
        deviceToken: String? = null,
        hwid: String? = null,
    ): String {
        // Both tokens must be null or both non-null. For example, an enrollment token with no
        // device token throws IllegalArgumentException. hwid is independent of the tokens.
        require((enrollmentToken == null) == (deviceToken == null))
        return json.encodeToString(DeviceReq(subId, enrollmentToken, deviceToken, hwid))
    }

    /** Signs in and returns the session token that is sent as `Authorization: Bearer`. */
    suspend fun login(login: String, password: String): String =
        withContext(Dispatchers.IO) {
            val payload = json.encodeToString(LoginReq(login, password))
            withMirrors({ base ->
                Request.Builder()
                    .url("$base/auth/login")
                    .header("User-Agent", USER_AGENT)
                    .post(payload.toRequestBody(jsonMedia))
                    .build()
            }) { resp ->
                val body = resp.body?.string() ?: ""
                // Codes 400, 401 and 429 are already caught by withMirrors, so in practice this
                // yields the generic text, e.g. 500 gives "код 500". The next mirror is then
                // tried.
                if (!resp.isSuccessful) throw ApiException(loginErrorText(resp.code))
                // An absent body becomes "", and decoding that throws, so the next mirror is
                // tried.
                val r = json.decodeFromString<LoginResp>(body)
                if (r.token.isBlank()) throw ApiException("Пустой ответ сервера")
                r.token
            }
        }

    /** Resolve the signed-in session to its account. */
    suspend fun fetchAccount(token: String): AccountInfo =
        withContext(Dispatchers.IO) {
            withMirrors({ base ->
                Request.Builder()
                    .url("$base/auth/me")
                    .header("User-Agent", USER_AGENT)
                    .header("Authorization", "Bearer $token")
                    .build()
            }) { resp ->
                if (!resp.isSuccessful) throw ApiException("Сессия недействительна (${resp.code})")
                val body = resp.body ?: throw ApiException("Пустой ответ")
                json.decodeFromString<AccountInfo>(body.string())
            }
        }

    /**
     * Shared by login's parse step and by withMirrors, which picks it when the refused request
     * path is /auth/login.
     */
    private fun loginErrorText(code: Int): String = when (code) {
        401 -> "Неверный логин или пароль"
        429 -> "Слишком много попыток. Подождите несколько минут"
        400 -> "Проверьте логин и пароль"
        else -> "Не удалось войти (код $code)"
    }

    /** App version metadata from the mirrors. */
    suspend fun fetchVersion(): AppVersion =
        withContext(Dispatchers.IO) {
            // Uses the tighter versionHttp client and its own host list instead of the defaults.
            withMirrors(
                { base ->
                 Request.Builder().url("$base/app/version").header("User-Agent", USER_AGENT).build()
                },
                parse = {
                resp ->
                if (!resp.isSuccessful) throw ApiException("Проверка версии: ${resp.code}")
                val body = resp.body ?: throw ApiException("Пустой ответ")
                json.decodeFromString<AppVersion>(body.string())
                },
                requestBases = versionBases(bases),
                client = versionHttp,
            )
        }

    /**
     * Passing bases gives the same four hosts in the same order, because the duplicates fall out
     * in distinct.
     */
    internal fun versionBases(fallbacks: List<String>): List<String> = apiBases(fallbacks)

    /** Notice shown to the user. */
    suspend fun fetchNotice(): AppNotice =
        withContext(Dispatchers.IO) {
            withMirrors({ base ->
                Request.Builder().url("$base/app/notice").header("User-Agent", USER_AGENT).build()
            }) { resp ->
                if (!resp.isSuccessful) throw ApiException("Сообщение: ${resp.code}")
                val body = resp.body ?: throw ApiException("Пустой ответ")
                json.decodeFromString<AppNotice>(body.string())
            }
        }

    /** Remote app configuration. */
    suspend fun fetchConfig(): AppConfig =
        withContext(Dispatchers.IO) {
            withMirrors({ base ->
                Request.Builder().url("$base/app/config").header("User-Agent", USER_AGENT).build()
            }) { resp ->
                if (!resp.isSuccessful) throw ApiException("Конфиг: ${resp.code}")
                val body = resp.body ?: throw ApiException("Пустой ответ")
                json.decodeFromString<AppConfig>(body.string())
            }
        }

    /**
     * Run the request from [build] against each mirror and hand the response to [parse].
     * A transport or parse failure, or an empty collection, fails over to the next host.
     * The listed refusal status codes end the loop at once with a user-facing message.
     */
    internal fun <T> withMirrors(
        build: (String) -> Request,
        requestBases: List<String> = bases,
        client: OkHttpClient = http,
        parse: (Response) -> T,
    ): T {
        // Only the most recent failure is kept, and its message becomes the final error.
        var last: Exception? = null
        // Most-recently-working host first; preserves the static order when nothing is known.
        val order = requestBases.distinct().sortedBy { if (it == lastGoodBase) 0 else 1 }
        // sortedBy is stable, so only the remembered host moves. If lastGoodBase is api-mirror,
        // the order is api-mirror, dl, app, RU_CDN.
        for (base in order) {
            try {
                // use closes the response even when parse throws. parse must finish reading the
                // body inside this block.
                val result = client.newCall(build(base)).execute().use { resp ->
                    if (resp.code in setOf(400, 401, 403, 409, 410, 422, 428, 429)) {
                        // These answers are final; the remaining mirrors are not tried.
                        val message = if (resp.request.url.encodedPath == "/auth/login") {
                            // Chosen only when the request path is exactly /auth/login.
                            loginErrorText(resp.code)
                        } else {
                            when (resp.code) {
                                401 -> "Сессия недействительна. Войдите в аккаунт снова."
                                403 -> "Нет доступа к подписке на этом устройстве. Обратитесь в поддержку."
                                428 -> "Не удалось подтвердить устройство. Обновите приложение."
                                429 -> "Достигнут лимит устройств или запросов. Проверьте пакет и повторите позже."
                                else -> "Запрос отклонён сервером (${resp.code})"
                            }
                        }
                        // Caught by the DefinitiveApiException branch below, which rewraps it as
                        // ApiException without trying other hosts.
                        throw DefinitiveApiException(message)
                    }
                    parse(resp)
                }
                // Only Collection results are checked; other types are never treated as empty. An
                // empty result does not update lastGoodBase.
                if ((result as? Collection<*>)?.isEmpty() == true) {
                    // An empty result counts as a failed mirror; try the next one.
                    last = ApiException("Пустой ответ от $base")
                    continue
                }
                // Set only after a usable result. @Volatile makes the new value visible to calls
                // on other threads.
                lastGoodBase = base
                return result
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation ends the loop instead of being recorded
                // as a host failure.
                throw e
            } catch (e: DefinitiveRegistrationException) {
                // Raised by registerDevice's parse for its final status codes. It stops the loop
                // like the refusal set does.
                throw ApiException(e.message ?: "Сервер отклонил регистрацию устройства")
            } catch (e: DefinitiveApiException) {
                throw ApiException(e.message ?: "Запрос отклонён сервером")
            } catch (e: Exception) {
                // Covers IOException, decode errors and ApiException thrown from parse. Each one
                // is recorded and the next host runs.
                last = e
            }
        }
        // Reached when every host failed or gave an empty collection. With an empty host list,
        // last is null and the fallback text is used.
        throw ApiException(last?.message ?: "Нет связи с сервером")
    }

    /**
     * Null fields equal their defaults, so the default Json leaves them out of the body entirely.
     */
    @Serializable private data class DeviceReq(
        val sub: String,
        @SerialName("enrollment_token") val enrollmentToken: String? = null,
        @SerialName("device_token") val deviceToken: String? = null,
        val hwid: String? = null,
    )
    /**
     * The "" default keeps a missing key decodable, so the blank check in registerDevice can
     * report it.
     */
    @Serializable private data class DeviceResp(val token: String = "")
    @Serializable private data class LoginReq(val login: String, val password: String)
    /**
     * The token defaults to "" so that login can reject a missing one with its own message.
     */
    @Serializable private data class LoginResp(val ok: Boolean = false, val token: String = "")

    /**
     * Content type for the POST bodies of registerDevice and login.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
}
