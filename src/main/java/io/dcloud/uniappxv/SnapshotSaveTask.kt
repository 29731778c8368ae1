/*
 * Saves the bitmap to savePath through ColorConverter on the calling thread. It then posts to the
 * UI thread, which calls success and then complete, both with the same TakeSnapshotSuccess
 * carrying the path.
 */
package io.dcloud.uniappxv

import android.graphics.Bitmap
import io.dcloud.uniappxv.runtime.TakeSnapshotOptions
import io.dcloud.uniappxv.runtime.TakeSnapshotSuccess
import io.dcloud.uniappxv.utils.ThreadManager

/**
 * 截图保存与回调：把 Bitmap 保存到指定路径，再切回 UI 线程触发 success/complete 回调
 */
internal object SnapshotSaveTask {
	fun save(bitmap: Bitmap, savePath: String, opt: TakeSnapshotOptions) {
		ColorConverter.saveSnapshot(bitmap,savePath)
		ThreadManager.runOnUI {
			val result = TakeSnapshotSuccess(savePath)
			opt.success?.invoke(result)
			opt.complete?.invoke(result)
		}
	}
}
