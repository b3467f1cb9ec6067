package ru.talvatia.client

import android.content.Context
import androidx.emoji2.text.MetadataRepo
import androidx.room.TransactionExecutor
import androidx.work.Constraints
import androidx.work.ListenableWorker
import androidx.work.Logger
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.`WorkerUpdater$$ExternalSyntheticLambda0`
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.utils.NetworkRequestCompat
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.LazyKt__LazyJVMKt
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
			return if (JSONObject(payload).optBoolean("ok")) ListenableWorker.Result.Success() else ListenableWorker.Result.Retry()
		} catch (e: java.lang.Exception) {
			return ListenableWorker.Result.Retry()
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
			val workManager: WorkManagerImpl = WorkManagerImpl.`getInstance$1`(context)
			// Disabling cancels the unique work by name and enqueues nothing.
			if (!enabled) {
				workManager.cancelUniqueWork(TASK_ID)
				return
			}
			// Intervals under 15 minutes are raised to 15. For example, 5 gives 15 minutes, which
			// is 900000 ms.
			val interval: Long = Math.max(15L, minutes)
			val unit: TimeUnit = TimeUnit.MINUTES
			val builder = OneTimeWorkRequest.Builder(NativePollWorker::class.java, 1)
			val workSpec: WorkSpec = builder.workSpec
			// Flex starts equal to the full interval.
			var flexMillis: Long = unit.toMillis(interval)
			val tag: String = WorkSpec.TAG
			// Interval and flex are clamped to the periodic work minimums
			if (flexMillis < 900000L) {
				Logger.LogcatLogger.get().warning(tag, "Interval duration lesser than minimum allowed value; Changed to 900000")
			}
			val intervalMillis: Long = if (flexMillis < 900000L) 900000L else flexMillis
			if (flexMillis < 900000L) {
				flexMillis = 900000L
			}
			if (intervalMillis < 900000L) {
				Logger.LogcatLogger.get().warning(tag, "Interval duration lesser than minimum allowed value; Changed to 900000")
			}
			workSpec.intervalDuration = if (intervalMillis >= 900000L) intervalMillis else 900000L
			if (flexMillis < 300000L) {
				Logger.LogcatLogger.get().warning(tag, "Flex duration lesser than minimum allowed value; Changed to 300000")
			}
			if (flexMillis > workSpec.intervalDuration) {
				Logger.LogcatLogger.get().warning(tag, "Flex duration greater than interval duration; Changed to $intervalMillis")
			}
			// Flex is held between 300000 ms and the interval. For example, 30 minutes gives
			// 1800000 ms for both interval and flex.
			workSpec.flexDuration = flexMillis.coerceIn(300000L, workSpec.intervalDuration)
			// Only a connected network is required. The other flags are off and the -1 delays are
			// left unset.
			val constraints = Constraints(NetworkRequestCompat(null), NetworkType.CONNECTED, false, false, false, false, -1L, -1L, emptySet())
			builder.workSpec.constraints = constraints
			val request: PeriodicWorkRequest = builder.build() as PeriodicWorkRequest
			val tracer = workManager.mConfiguration.tracer
			val operationName: String = "enqueueUniquePeriodic_" + TASK_ID
			val serialExecutor: TransactionExecutor = (workManager.mWorkTaskExecutor as MetadataRepo).mMetadataList as TransactionExecutor
			// The enqueue runs on the task executor as a traced operation named after the task id.
			LazyKt__LazyJVMKt.launchOperation(tracer, operationName, serialExecutor, `WorkerUpdater$$ExternalSyntheticLambda0`(workManager, 0, request))
		}
	}
}
