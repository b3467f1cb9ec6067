/*
 * Runs under Robolectric and checks app code against a fresh test WorkManager that is set up
 * before each test. Push events given as string maps become unique, deduplicated WorkManager
 * requests that end in a posted notification. The poll worker is kept as one unique periodic job
 * that can be rescheduled or cancelled. The update installer's checks throw
 * NativeUpdateInstaller.Rejected with a user-facing message, and each case compares that message
 * exactly, so a changed wording or a changed order of checks fails here.
 */
package ru.talvatia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeWorkersTest {
	private static final String RELEASE_SIGNER = "885f53a3cd1b82971775deccf82a37d106f5e299552b000288f3d35fcd2de98c";
	private Context context;
	private WorkManager workManager;

	@Before
	public void setUp() {
		// The test helper must initialize WorkManager before getInstance is called, because
		// Robolectric runs no start-up initializer. Its default configuration runs work on a
		// synchronous executor, and the push test depends on that.
		context = RuntimeEnvironment.getApplication();
		WorkManagerTestInitHelper.initializeTestWorkManager(context);
		workManager = WorkManager.getInstance(context);
	}

	/**
	 * Returns a new map on each call, so a test can change one copy without affecting the others.
	 * With kind support, a ticket and a short id, this is the smallest event that request accepts.
	 */
	private static Map<String, String> event(String id) {
		Map<String, String> map = new HashMap<>();
		map.put("event_id", id);
		map.put("binding_id", "bind-1");
		map.put("kind", "support");
		map.put("ticket_id", "t-1");
		return map;
	}

	/**
	 * Enqueues the same event twice and drives the single resulting work to completion. It then
	 * replays the event through the bridge to confirm that it is not notified a second time.
	 */
	@Test
	public void pushIsEnqueuedOnceAndRunsToAPostedNotification() throws Exception {
		// The second enqueue has the same binding and event ids, so it maps to the same unique
		// work name, and the list size of 1 proves that no second work item was added.
		NativePushWorker.enqueue(context, event("ev-1"), true);
		NativePushWorker.enqueue(context, event("ev-1"), true);
		List<WorkInfo> works = workManager.getWorkInfosForUniqueWork(NativePushWorker.workName("bind-1", "ev-1")).get();
		assertEquals(1, works.size());
		// The last argument of request chooses an expedited request.
		assertTrue(NativePushWorker.request(event("ev-1"), true).getWorkSpec().expedited);
		// Marking the constraints as met runs the worker at once on the synchronous executor, so
		// the state read on the next line is already final.
		WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(works.get(0).getId());
		assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(works.get(0).getId()).get().getState());
		assertEquals(1, shadowOf(context.getSystemService(NotificationManager.class)).size());

		// The same event comes in again by way of the bridge command after the worker has posted
		// it, and the disposition must be ignored rather than posted.
		String again = NativeBridge.command("background.push", new JSONObject().put("data", new JSONObject(event("ev-1"))));
		assertEquals("ignored", new JSONObject(again).getJSONObject("data").getString("notificationDisposition"));
	}

	@Test
	public void routingRulesAndProcessFailures() throws Exception {
		Map<String, String> other = event("ev-2");
		other.put("kind", "other");
		Map<String, String> spaced = event("ev 2");
		Map<String, String> noTicket = event("ev-2");
		noTicket.remove("ticket_id");
		Map<String, String> inbox = event("ev-2");
		inbox.put("kind", "inbox");
		inbox.put("ticket_id", "");
		Map<String, String> tooLong = event("e".repeat(161));
		// The cases refused here are an unknown kind, a space in the id, a support event without
		// ticket_id, and an overlong id.
		for (Map<String, String> invalid : List.of(other, spaced, noTicket, tooLong)) assertNull(NativePushWorker.request(invalid, false));
		assertNull(NativePushWorker.request(null, false));
		// An inbox event is accepted with an empty ticket_id, so the ticket is required only for
		// kinds such as support.
		assertTrue(NativePushWorker.request(inbox, false) != null);
		// The characters _ : . and - are allowed in event ids.
		assertTrue(NativePushWorker.request(event("evt_1:a.b-c"), false) != null);

		assertEquals(NativePushWorker.workName("ab", "c"), NativePushWorker.workName("ab", "c"));
		// The splits ab/c and a/bc give different names, so the two parts are not simply joined
		// before the name is derived.
		assertNotEquals(NativePushWorker.workName("ab", "c"), NativePushWorker.workName("a", "bc"));
		// A name is a fixed prefix followed by 64 lowercase hex digits.
		assertTrue(NativePushWorker.workName("a", "b").matches("farik_native_push_[0-9a-f]{64}"));

		// This is the input Data that request builds, which is what the worker receives when it
		// runs.
		Data data = NativePushWorker.request(event("ev-3"), false).getWorkSpec().input;
		// A refusal from the bridge, a reply that is not JSON, and a thrown exception all give
		// Retry, so WorkManager runs the event again later.
		assertTrue(NativePushWorker.process(data, json -> "{\"ok\":false}") instanceof ListenableWorker.Result.Retry);
		assertTrue(NativePushWorker.process(data, json -> "not json") instanceof ListenableWorker.Result.Retry);
		assertTrue(NativePushWorker.process(data, json -> { throw new IllegalStateException(); }) instanceof ListenableWorker.Result.Retry);
		assertTrue(NativePushWorker.process(data, json -> "{\"ok\":true,\"data\":{\"notificationDisposition\":\"posted\"}}") instanceof ListenableWorker.Result.Success);
		// Empty input gives Success even when the reply has no ok field, so work with no event
		// data is not retried.
		assertTrue(NativePushWorker.process(Data.EMPTY, json -> "{}") instanceof ListenableWorker.Result.Success);
	}

	@Test
	public void pollIsScheduledUpdatedCancelledAndRuns() throws Exception {
		// Asking for 5 minutes gives 900 000 ms, which is 15 minutes, WorkManager's minimum repeat
		// interval.
		NativePollWorker.schedule(context, true, 5);
		WorkInfo work = workManager.getWorkInfosForUniqueWork("farik_native_poll").get().get(0);
		assertEquals(900_000L, work.getPeriodicityInfo().getRepeatIntervalMillis());
		assertEquals(NetworkType.CONNECTED, work.getConstraints().getRequiredNetworkType());
		// Scheduling again under the same unique name updates the job in place: there is still one
		// item, now with 30 × 60 000 = 1 800 000 ms.
		NativePollWorker.schedule(context, true, 30);
		List<WorkInfo> updated = workManager.getWorkInfosForUniqueWork("farik_native_poll").get();
		assertEquals(1, updated.size());
		assertEquals(1_800_000L, updated.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
		// Passing false cancels the unique job instead of rescheduling it.
		NativePollWorker.schedule(context, false, 30);
		assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork("farik_native_poll").get().get(0).getState());
		// TestWorkerBuilder creates the worker outside WorkManager, so doWork runs directly
		// whatever state the schedule is in.
		assertTrue(TestWorkerBuilder.from(context, NativePollWorker.class, Executors.newSingleThreadExecutor()).build().doWork() instanceof ListenableWorker.Result.Success);
	}

	private static String sha256(byte[] bytes) throws Exception {
		return NativeUpdateInstaller.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
	}

	/**
	 * Builds package info for the app's own package with the given version, minSdk 26 and one
	 * signing certificate. The signatures are set through the Robolectric shadow, because
	 * SigningInfo has no public setter.
	 */
	private static PackageInfo signed(int versionCode, String versionName, byte[] certificate) {
		PackageInfo info = new PackageInfo();
		info.packageName = "ru.talvatia.client";
		info.setLongVersionCode(versionCode);
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.minSdkVersion = 26;
		info.signingInfo = new SigningInfo();
		shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature(certificate)});
		return info;
	}

	/**
	 * The call passes only if it throws Rejected, and the message of that exception is returned.
	 * If it throws nothing or another exception type, the test fails.
	 */
	private static String rejection(ThrowingRunnable check) {
		return assertThrows(NativeUpdateInstaller.Rejected.class, check::run).getMessage();
	}

	/**
	 * Lets the lambdas throw checked exceptions; check::run adapts it to JUnit's assertThrows.
	 */
	private interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	public void prepareRefusesAnApkTheReleaseSignerDidNotSign() throws Exception {
		byte[] apkBytes = "an update apk".getBytes();
		String sha = sha256(apkBytes);
		File dir = new File(context.getFilesDir(), "rust_native/native-updates-v1");
		dir.mkdirs();
		File apk = new File(dir, sha + ".apk");
		Files.write(apk.toPath(), apkBytes);
		byte[] ownCertificate = {1, 2, 3};
		// Robolectric's package manager returns this info when prepare parses the archive at that
		// path.
		shadowOf(context.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), signed(2, "1.1", ownCertificate));
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("ru.talvatia.client").signingInfo = signed(1, "1.0", ownCertificate).signingInfo;
		JSONObject payload = new JSONObject().put("path", apk.getAbsolutePath()).put("sha256", sha).put("bytes", apkBytes.length)
				.put("package", "ru.talvatia.client").put("version", "1.1").put("versionCode", 2).put("signerSha256", RELEASE_SIGNER);
		// Every other field matches the file, so only the signer check can fail.
		assertEquals("Сертификат APK не соответствует подписанному выпуску", rejection(() -> NativeUpdateInstaller.prepare(context, payload)));
		// The file is 13 bytes, so claiming 3 fails on size. The size message appears even though
		// the certificate also mismatches, which shows that the size check runs before the signer
		// check.
		assertEquals("Размер APK не совпадает с подписанным выпуском", rejection(() -> NativeUpdateInstaller.prepare(context, new JSONObject(payload.toString()).put("bytes", 3))));
		// The same file name one folder up is refused as a wrong location, again ahead of the
		// certificate check.
		assertEquals("Неверное расположение APK обновления", rejection(() -> NativeUpdateInstaller.prepare(context, new JSONObject(payload.toString()).put("path", dir.getParent() + "/" + sha + ".apk"))));
	}

	@Test
	public void pathAndFileChecks() throws Exception {
		File root = new File(context.getFilesDir(), "updates");
		String sha = "a".repeat(64);
		JSONObject payload = new JSONObject().put("sha256", sha);
		// The accepted layout is root/<sha256>.apk for the default channel.
		NativeUpdateInstaller.validatePath(root, new File(root, sha + ".apk"), payload);
		assertEquals("Неверное расположение APK обновления", rejection(() -> NativeUpdateInstaller.validatePath(root, new File(root, "b" + sha.substring(1) + ".apk"), payload)));
		// The x/../../ path leaves the root once it is resolved, so it is refused.
		assertEquals("Неверное расположение APK обновления", rejection(() -> NativeUpdateInstaller.validatePath(root, new File(root, "x/../../" + sha + ".apk"), payload)));
		// The name and the payload agree here, but uppercase hex is refused in both.
		assertEquals("Неверное расположение APK обновления", rejection(() -> NativeUpdateInstaller.validatePath(root, new File(root, sha.toUpperCase() + ".apk"), new JSONObject().put("sha256", sha.toUpperCase()))));
		// A channel other than the private one is refused, and so is an audience given without any
		// channel, as the next line shows.
		assertEquals("Неизвестный канал обновления", rejection(() -> NativeUpdateInstaller.validatePath(root, new File(root, sha + ".apk"), new JSONObject(payload.toString()).put("channel", "beta"))));
		assertEquals("Неизвестный канал обновления", rejection(() -> NativeUpdateInstaller.validatePath(root, new File(root, sha + ".apk"), new JSONObject(payload.toString()).put("audience", "testers"))));

		String account = "b".repeat(64);
		JSONObject privateChannel = new JSONObject(payload.toString()).put("channel", "rust-private").put("audience", "testers").put("cacheAccountSha256", account);
		// A private-channel APK must sit under root/private/<account digest>/.
		NativeUpdateInstaller.validatePath(root, new File(root, "private/" + account + "/" + sha + ".apk"), privateChannel);
		assertEquals("Неверное расположение APK обновления", rejection(() -> NativeUpdateInstaller.validatePath(root, new File(root, sha + ".apk"), privateChannel)));
		// These three paths sit at the root, which would be a location error, yet the account
		// message is what comes back. So the private-channel account checks run before the path
		// check. They fail for audience all, for a non-string account, and for an extra
		// audienceSha256 key.
		assertEquals("Не подтверждён аккаунт закрытого обновления", rejection(() -> NativeUpdateInstaller.validatePath(root, new File(root, sha + ".apk"), new JSONObject(privateChannel.toString()).put("audience", "all"))));
		assertEquals("Не подтверждён аккаунт закрытого обновления", rejection(() -> NativeUpdateInstaller.validatePath(root, new File(root, sha + ".apk"), new JSONObject(privateChannel.toString()).put("cacheAccountSha256", 5))));
		assertEquals("Не подтверждён аккаунт закрытого обновления", rejection(() -> NativeUpdateInstaller.validatePath(root, new File(root, sha + ".apk"), new JSONObject(privateChannel.toString()).put("audienceSha256", account))));

		File apk = new File(context.getFilesDir(), "file.apk");
		Files.write(apk.toPath(), new byte[]{7, 7});
		// The file is 2 bytes and its digest is lowercase, so it passes.
		NativeUpdateInstaller.verifyFile(apk, 2, sha256(new byte[]{7, 7}));
		assertEquals("SHA-256 APK не совпадает. Установка отменена", rejection(() -> NativeUpdateInstaller.verifyFile(apk, 2, sha256(new byte[]{7, 7}).toUpperCase())));
		assertEquals("Размер APK не совпадает с подписанным выпуском", rejection(() -> NativeUpdateInstaller.verifyFile(apk, 0, sha)));
		// A missing file gives the size message rather than a separate error.
		assertEquals("Размер APK не совпадает с подписанным выпуском", rejection(() -> NativeUpdateInstaller.verifyFile(new File(apk.getParent(), "missing.apk"), 2, sha)));
	}

	@Test
	public void identityVersionAndSignerRules() throws Exception {
		byte[] certificate = {9};
		PackageInfo installed = signed(41, "1.0", certificate);
		JSONObject payload = new JSONObject().put("package", "ru.talvatia.client").put("version", "1.1").put("versionCode", 42).put("signerSha256", RELEASE_SIGNER);
		// An APK whose version code equals the installed 41 is refused even though the payload
		// agrees with it. The next two cases refuse a version name or code that differs from the
		// payload.
		assertEquals("Версия APK не соответствует выпуску или уже установлена", rejection(() -> NativeUpdateInstaller.validateIdentity(signed(41, "1.1", certificate), installed, new JSONObject(payload.toString()).put("versionCode", 41), 35)));
		assertEquals("Версия APK не соответствует выпуску или уже установлена", rejection(() -> NativeUpdateInstaller.validateIdentity(signed(42, "1.2", certificate), installed, payload, 35)));
		assertEquals("Версия APK не соответствует выпуску или уже установлена", rejection(() -> NativeUpdateInstaller.validateIdentity(signed(43, "1.1", certificate), installed, payload, 35)));
		// A payload for another package is refused, and so is null APK info, as when an archive
		// could not be parsed.
		assertEquals("APK предназначен для другого приложения", rejection(() -> NativeUpdateInstaller.validateIdentity(signed(42, "1.1", certificate), installed, new JSONObject(payload.toString()).put("package", "com.other"), 35)));
		assertEquals("APK предназначен для другого приложения", rejection(() -> NativeUpdateInstaller.validateIdentity(null, installed, payload, 35)));
		PackageInfo newer = signed(42, "1.1", certificate);
		newer.applicationInfo.minSdkVersion = 36;
		// The device SDK passed in is 35, so a minSdk of 36 is too new.
		assertEquals("Эта версия APK не поддерживает установленный Android", rejection(() -> NativeUpdateInstaller.validateIdentity(newer, installed, payload, 35)));
		// A well-formed digest that is not RELEASE_SIGNER is refused. So is any signerSha256Sdk33
		// key in the payload.
		assertEquals("Неверная подпись обновления прежнего приложения", rejection(() -> NativeUpdateInstaller.validateIdentity(signed(42, "1.1", certificate), installed, new JSONObject(payload.toString()).put("signerSha256", "c".repeat(64)), 35)));
		assertEquals("Неверная подпись обновления прежнего приложения", rejection(() -> NativeUpdateInstaller.validateIdentity(signed(42, "1.1", certificate), installed, new JSONObject(payload.toString()).put("signerSha256Sdk33", "d".repeat(64)), 35)));
		// The same digest in uppercase gives the malformed-certificate message, not the mismatch
		// message.
		assertEquals("Некорректный сертификат подписанного выпуска", rejection(() -> NativeUpdateInstaller.validateIdentity(signed(42, "1.1", certificate), installed, new JSONObject(payload.toString()).put("signerSha256", RELEASE_SIGNER.toUpperCase()), 35)));
		// When all other fields match, the test certificate {9} is still not the release signer.
		assertEquals("Сертификат APK не соответствует подписанному выпуску", rejection(() -> NativeUpdateInstaller.validateIdentity(signed(42, "1.1", certificate), installed, payload, 35)));
	}
}
