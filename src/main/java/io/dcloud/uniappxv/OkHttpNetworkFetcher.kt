package io.dcloud.uniappxv

import android.os.SystemClock
import com.facebook.imagepipeline.image.EncodedImage
import com.facebook.imagepipeline.producers.BaseNetworkFetcher
import com.facebook.imagepipeline.producers.Consumer
import com.facebook.imagepipeline.producers.NetworkFetcher
import com.facebook.imagepipeline.producers.ProducerContext
import java.io.IOException
import java.util.concurrent.Executor
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Fresco's network fetcher over the given OkHttpClient. Each fetch is one GET (no HTTP cache:
 * Fresco keeps its own disk cache) whose body is streamed to Fresco; a cancelled producer cancels
 * the call (CallCancellationCallbacks), which is then reported as a cancellation, not a failure.
 * Times are SystemClock.elapsedRealtime(): submit when the fetch is asked for, start when the
 * response headers arrive, end when the body has been read.
 */
class OkHttpNetworkFetcher(private val client: OkHttpClient) : BaseNetworkFetcher<FetchTimingState>() {

  /** Runs the cancels asked for on the main thread, so that thread does no network work. */
  val cancellationExecutor: Executor = client.dispatcher.executorService

  override fun createFetchState(consumer: Consumer<EncodedImage>, context: ProducerContext): FetchTimingState =
    FetchTimingState(consumer, context)

  override fun fetch(fetchState: FetchTimingState, callback: NetworkFetcher.Callback) {
    fetchState.submitTime = SystemClock.elapsedRealtime()
    // A URL OkHttp cannot parse fails this fetch before any call is made.
    val request = try {
      Request.Builder().url(fetchState.uri.toString())
        .cacheControl(CacheControl.Builder().noStore().build()).get().build()
    } catch (e: IllegalArgumentException) {
      callback.onFailure(e)
      return
    }
    val call = client.newCall(request)
    // Registered before enqueue, so a cancel at any point reaches the call.
    fetchState.context.addCallbacks(CallCancellationCallbacks(call, this))
    call.enqueue(object : Callback {
      override fun onResponse(call: Call, response: Response) {
        fetchState.startTime = SystemClock.elapsedRealtime()
        // use closes the response on every path. Fresco reads the body inside callback.onResponse,
        // before the close.
        response.use {
          try {
            // Bodies of non-2xx responses are never handed to Fresco.
            if (!response.isSuccessful) {
              fail(call, IOException("Unexpected HTTP code ${response.code} for ${request.url}"), callback)
              return
            }
            // A length of -1 (unknown) lets Fresco grow its buffer as it reads.
            callback.onResponse(response.body!!.byteStream(), response.body!!.contentLength().toInt())
          } catch (e: Throwable) {
            // Anything Fresco throws while reading ends this request as failed rather than
            // leaving it waiting.
            fail(call, e, callback)
          }
        }
      }

      override fun onFailure(call: Call, e: IOException) = fail(call, e, callback)
    })
  }

  private fun fail(call: Call, e: Throwable, callback: NetworkFetcher.Callback) {
    // A cancelled call also ends in an error from OkHttp; here it is reported as a cancellation
    // instead.
    if (call.isCanceled()) callback.onCancellation() else callback.onFailure(e)
  }

  override fun onFetchCompletion(fetchState: FetchTimingState, byteSize: Int) {
    fetchState.endTime = SystemClock.elapsedRealtime()
  }

  /**
   * All values are in milliseconds. For example, submit 1000, start 1200 and end 1500 give a
   * response time of 200, a fetch time of 300 and a total of 500.
   */
  override fun getExtraMap(fetchState: FetchTimingState, byteSize: Int): Map<String, String> = mapOf(
    "response_time" to (fetchState.startTime - fetchState.submitTime).toString(),
    "fetch_time" to (fetchState.endTime - fetchState.startTime).toString(),
    "total_time" to (fetchState.endTime - fetchState.submitTime).toString(),
    "image_size" to byteSize.toString(),
  )
}
