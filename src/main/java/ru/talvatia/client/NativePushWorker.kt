/*
 * Validates push routing fields, turns them into a one-time WorkManager request, and later
 * rebuilds and rechecks them inside the worker before handing them to a native command. enqueue
 * calls request, which copies only the routing fields into Data and checks them through
 * validRouting and payload. workName derives the unique work name from binding_id and event_id.
 * doWork passes the Data to process, which runs the command on its own thread with a 30-second
 * limit and maps the JSON reply to success or retry.
 */
package ru.talvatia.client

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.Worker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/** Worker that hands a push message to the native background push command. **/
public class NativePushWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters){
	/**
	 * NativeBridge is initialized only after process has accepted the input, and the routing
	 * object is sent under a "data" key.
	 */
	public override fun doWork(): ListenableWorker.Result {
		return process(this.inputData) { json ->
			NativeBridge.initialize(this.applicationContext)
			NativeBridge.command("background.push", JSONObject().put("data", json))
		}
	}
	/**
	 * Lets process run any command; a JSONException from call becomes a retry in process.
	 */
	public fun interface Command {
		@Throws(JSONException::class)
		public fun call(data: JSONObject): String
	}
	public companion object {
		private const val TAG: String = "FARIK-Push"
		private val ROUTING_FIELDS: Array<String> = arrayOf("event_id", "binding_id", "kind", "ticket_id")
		/**
		 * map!! is reached only when request returned non-null, which needs a non-null map.
		 */
		@JvmStatic
		public fun enqueue(context: Context, map: Map<String, String>?, expedited: Boolean) {
			val request: OneTimeWorkRequest? = this.request(map, expedited)
			if (request == null) {
				Log.i(TAG, "worker_result=ignored")
				return
			}
			val workManager: WorkManager = WorkManager.getInstance(context)
			val name: String = this.workName(map!!["binding_id"], map["event_id"])
			// KEEP leaves existing work with the same name in place, so a repeated push for the
			// same binding and event enqueues nothing new.
			workManager.enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, request)
		}
		private fun payload(data: Data): JSONObject? {
			val eventId: String? = data.getString("event_id")
			val bindingId: String? = data.getString("binding_id")
			val kind: String? = data.getString("kind")
			val ticketId: String? = data.getString("ticket_id")
			// Data is checked again in the worker, so missing or invalid fields give null, which
			// process treats as ignored.
			if (!this.validRouting(eventId, bindingId, kind, ticketId)) {
				return null
			}
			// JSONObject.put with null removes the key, so a null ticket_id is stored as an empty
			// string and the command always sees all four keys.
			return try {
				JSONObject().put("event_id", eventId).put("binding_id", bindingId).put("kind", kind)
					.put("ticket_id", ticketId ?: "")
			} catch (e: Exception) {
				null
			}
		}
		@JvmStatic
		public fun process(data: Data, command: Command): ListenableWorker.Result {
			val json: JSONObject? = this.payload(data)
			if (json == null) {
				Log.i(TAG, "worker_result=ignored")
				// Returns success, not retry, since the same Data would fail validation again on
				// every run.
				return ListenableWorker.Result.success()
			}
			Log.i(TAG, "worker_start")
			// A fresh executor per run makes the 30-second get timeout possible; shutdownNow in
			// finally interrupts the command thread if it is still running.
			val singleThreadExecutor: ExecutorService = Executors.newSingleThreadExecutor()
			try {
				val payload: String = singleThreadExecutor.submit(Callable { command.call(json) }).get(30L, TimeUnit.SECONDS)
				val response = JSONObject(payload)
				val responseData: JSONObject? = response.optJSONObject("data")
				// An empty disposition, when there is no data object, fails the check below and
				// leads to retry.
				val disposition: String = if (responseData == null) "" else responseData.optString("notificationDisposition")
				// For example, {"ok":true,"data":{"notificationDisposition":"posted"}} succeeds,
				// while ok true with any other disposition falls through to retry.
				if (response.optBoolean("ok") && ("posted" == disposition || "ignored" == disposition)) {
					Log.i(TAG, "worker_result=$disposition")
					return ListenableWorker.Result.success()
				}
			} catch (e: Exception) {
				// Any failure falls through to a retry
			} finally {
				singleThreadExecutor.shutdownNow()
			}
			// Reached on a non-matching reply, an unparsable reply, a command exception or a
			// timeout.
			Log.i(TAG, "worker_result=retry")
			return ListenableWorker.Result.retry()
		}
		/**
		 * Returns null for a null map or invalid routing; otherwise Data holds only the routing
		 * keys present, and other map entries are dropped.
		 */
		@JvmStatic
		public fun request(map: Map<String, String>?, expedited: Boolean): OneTimeWorkRequest? {
			if (map == null) {
				return null
			} else {
				if (this.validRouting(map["event_id"], map["binding_id"], map["kind"], map["ticket_id"])) {
					val values = LinkedHashMap<String, Any?>()
					for (item in ROUTING_FIELDS) {
						val value: String? = map[item]
						if (value != null) {
							values.put(item, value)
						}
					}
					val data: Data = Data.Builder().putAll(values).build()
					// payload checks the built Data the same way the worker will, so a request is
					// built only from input the worker accepts.
					return if (this.payload(data) != null) {
						val builder = OneTimeWorkRequest.Builder(NativePushWorker::class.java)
						builder.setInputData(data)
						builder.setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
						// Expedited is asked for only on API 31 and up;
						// RUN_AS_NON_EXPEDITED_WORK_REQUEST lets the request run as normal work
						// when quota runs out.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && expedited) {
							builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
						}
						builder.build()
					} else {
						null
					}
				} else {
					return null
				}
			}
		}
		/**
		 * kind must be inbox or support; support needs a valid ticket_id, while inbox accepts an
		 * absent, empty or valid one. For example, inbox with ticket_id "a b" fails on the space.
		 */
		private fun validRouting(eventId: String?, bindingId: String?, kind: String?, ticketId: String?): Boolean =
			identifier(eventId) && identifier(bindingId) && ("inbox" == kind || "support" == kind) &&
				("support" != kind || identifier(ticketId)) && (ticketId == null || ticketId.isEmpty() || identifier(ticketId))
		/**
		 * Accepts 1 to 160 characters, each a letter, digit, underscore, dot, colon or hyphen.
		 */
		private fun identifier(identifier: String?): Boolean = identifier != null && identifier.isNotEmpty() && identifier.length <= 160 && identifier.matches(Regex("[A-Za-z0-9_.:-]+"))
		/**
		 * SHA-256 of bindingId and eventId joined by a NUL character, appended as 64 lowercase hex
		 * digits; the separator keeps pairs such as ("ab","c") and ("a","bc") distinct.
		 */
		@JvmStatic
		public fun workName(bindingId: String?, eventId: String?): String {
			try {
				val bytes: ByteArray = MessageDigest.getInstance("SHA-256").digest("$bindingId\u0000$eventId".toByteArray(StandardCharsets.UTF_8))
				val result: StringBuilder = StringBuilder("farik_native_push_")
				for (byte in bytes) {
					// Masking with 0xff prints a negative byte such as -1 as ff.
					result.append(String.format(Locale.ROOT, "%02x", byte.toInt() and 0xff))
				}
				return result.toString()
			} catch (e: Exception) {
				throw IllegalStateException("Push work identity failed")
			}
		}
	}
}
