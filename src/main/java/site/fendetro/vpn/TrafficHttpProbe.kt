/*
 * Sends one GET and reports only its status code and whether the request URL was HTTPS, or null
 * when the call fails with an I/O error. Requests without a proxy reuse one client, while each
 * proxied request builds a new one; all clients share one dispatcher and one connection pool.
 * Redirects are not followed, so a redirect comes back as its own 3xx code, and the connect, read
 * and whole-call limits are each four seconds.
 */
package site.fendetro.vpn

import java.net.Proxy
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.io.use

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException

object TrafficHttpProbe {
    private const val CALL_TIMEOUT_MS = 4_000L
    private val dispatcher = Dispatcher()
    private val connectionPool = ConnectionPool()
    private val directClient = newClient()

    suspend fun get(url: String, proxy: Proxy? = null): TrafficHttpResponse? {
        val client = if (proxy == null) directClient else newClient(proxy)
        val call = client.newCall(
            Request.Builder()
                .url(url)
                .get()
                .build()
        )
        // Bridges OkHttp's callbacks to the coroutine: cancelling the coroutine cancels the call,
        // and the isActive checks make a late callback do nothing.
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (continuation.isActive) continuation.resume(null)
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is never read, and closing the response lets its connection go back
                    // to the shared pool.
                    val result = response.use {
                        TrafficHttpResponse(it.code, it.request.url.isHttps)
                    }
                    if (continuation.isActive) continuation.resume(result)
                }
            })
        }
    }

    private fun newClient(proxy: Proxy? = null): OkHttpClient {
        return OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .connectionPool(connectionPool)
            .apply { if (proxy != null) proxy(proxy) }
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .callTimeout(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()
    }
}
