/*
 * Runs HTTP through one shared OkHttp client on the IO dispatcher. execute sets a timeout on a
 * single call; request adds repeated attempts and turns replies into a body/error pair.
 * JsonSerializer and fromJson parse text with one shared Gson instance.
 */
package pellevan.saykit.runtime

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal object NetworkState {
    /**
     * The client that every request of the SDK goes through.
     */
    @Volatile var client = OkHttpClient()

    suspend fun execute(request: Request, timeoutSeconds: Int): Response =
        withContext(ServiceLocator.dispatcherProvider.io()) {
            // The timeout covers the whole call, from connect to reading the body, and is set on
            // this call only, not on the shared client.
            client.newCall(request).apply { timeout().timeout(timeoutSeconds.toLong(), TimeUnit.SECONDS) }.execute()
        }

    /**
     * POSTs the payload, or GETs without one, up to attempts times; gives (body, "") on a 2xx
     * reply, else ("", the last error).
     */
    suspend fun request(url: String, attempts: Int, payload: String? = null): Pair<String, String> =
        withContext(ServiceLocator.dispatcherProvider.io()) {
            var error = ""
            repeat(attempts) {
                val builder = Request.Builder().url(url)
                // A null payload keeps the builder's default GET; any payload, even an empty one,
                // makes a JSON POST.
                if (payload != null) builder.post(payload.toRequestBody("application/json".toMediaType()))
                try {
                    execute(builder.build(), 15).use { response ->
                        val body = response.body?.string().orEmpty()
                        // The first 2xx returns from the whole withContext and skips the remaining
                        // attempts; the body is read before use closes the response.
                        if (response.isSuccessful) return@withContext body to ""
                        // Attempts follow each other with no delay and only the last failure's
                        // text is kept: with 3 attempts, two IO errors and then a 500 give "HTTP
                        // 500: " plus the body.
                        error = "HTTP ${response.code}: $body"
                    }
                } catch (e: IOException) {
                    error = e.message ?: e.toString()
                }
            }
            "" to error
        }
}

internal object JsonSerializer {
    private val gson = Gson()

    fun gson(): Gson = gson
}

/**
 * reified T inside an anonymous TypeToken keeps the generic arguments, so List<AdEarning> parses
 * into that list type.
 */
internal inline fun <reified T> String.fromJson(): T =
    JsonSerializer.gson().fromJson(this, object : TypeToken<T>() {}.type)
