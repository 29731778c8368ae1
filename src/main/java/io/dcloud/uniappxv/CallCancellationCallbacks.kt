/*
 * Cancels one OkHttp call when its image request is cancelled. On the main thread the cancel is
 * handed to the fetcher's cancellationExecutor instead of running inline.
 */
package io.dcloud.uniappxv

import android.os.Looper

import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks

import okhttp3.Call

/**
 * 绑定到单个 Call 实例的请求级别取消回调。
 */
class CallCancellationCallbacks(val call: Call, val fetcher: OkHttpNetworkFetcher) :
  BaseProducerContextCallbacks() {

  companion object {
    fun cancelCall(call: Call) {
      // 终止网络请求
      call.cancel()
    }
  }

  override fun onCancellationRequested() {
    // 非主线程直接取消；在主线程上则交给执行器取消
    if (Looper.myLooper() != Looper.getMainLooper()) {
      call.cancel()
    } else {
      fetcher.cancellationExecutor.execute { cancelCall(call) }
    }
  }
}
