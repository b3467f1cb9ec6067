package ru.talvatia.client

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.Worker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Periodic worker that runs the native background poll command. **/
public class NativePollWorker(context: Context, workerParameters: WorkerParameters ) : Worker(context, workerParameters){
	public override fun doWork(): ListenableWorker.Result {
		NativeBridge.initialize(this.applicationContext)
		val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor()
		try {
			// The poll runs on its own thread so the 70 second wait can bound it. A timeout, a
			// thrown error or an unparsable reply all become Retry.
			val payload: String = singleThreadExecutor.submit(Callable { pollCommand }).get(70L, TimeUnit.SECONDS)
			// Only a reply with "ok" set to true is a success. A missing field reads as false.
			return if (JSONObject(payload).optBoolean("ok")) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
		} catch (e: Exception) {
			return ListenableWorker.Result.retry()
		} finally {
			// shutdownNow interrupts a poll that is still running after a timeout.
			singleThreadExecutor.shutdownNow()
		}
	}
	public companion object {
		private const val TASK_ID: String = "farik_native_poll"
		private val pollCommand: String
			get() = JSONObject().let { NativeBridge.command("background.poll", it) }
		@JvmStatic
		public fun schedule(context: Context, enabled: Boolean, minutes: Long) {
			val workManager: WorkManager = WorkManager.getInstance(context)
			// Disabling cancels the unique work by name and enqueues nothing.
			if (!enabled) {
				workManager.cancelUniqueWork(TASK_ID)
				return
			}
			// Intervals under 15 minutes are raised to 15. For example, 5 gives 15 minutes, which
			// is 900000 ms.
			val interval: Long = Math.max(15L, minutes)
			// The builder clamps interval and flex to the periodic work minimums (900000 ms and
			// 300000 ms); flex starts equal to the full interval. For example, 30 minutes gives
			// 1800000 ms for both interval and flex.
			// Only a connected network is required.
			val request: PeriodicWorkRequest = PeriodicWorkRequest.Builder(NativePollWorker::class.java, interval, TimeUnit.MINUTES)
				.setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
				.build()
			// The enqueue runs on the task executor as a traced operation named after the task id.
			workManager.enqueueUniquePeriodicWork(TASK_ID, ExistingPeriodicWorkPolicy.UPDATE, request)
		}
	}
}
