/*
 * Decides for one tracked device condition whether a WorkSpec asks for it and whether the
 * tracker's current value blocks it. classId selects the condition in both hasConstraint and
 * isConstrained, and the constructors set classId together with the reason code the controller
 * reports.
 */
package androidx.work.impl.constraints.controllers

import android.os.Build
import androidx.work.NetworkType
import androidx.work.impl.constraints.NetworkState
import androidx.work.impl.constraints.trackers.BatteryNotLowTracker
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.constraints.trackers.NetworkStateTrackerPre28
import androidx.work.impl.model.WorkSpec

/** Shared controller for battery, charging, network and storage constraints; [classId] selects the kind. **/
@Suppress("UNCHECKED_CAST")
public class BatteryNotLowController private constructor(tracker: ConstraintTracker<*>, private val classId: Int, public override val reason: Int) : BaseConstraintController<Any>(tracker as ConstraintTracker<Any>) {
	/**
	 * classId comes from the caller here, so this network tracker serves either the connected
	 * check (2) or the unmetered check (3); reason is always 7.
	 */
	public constructor(tracker: NetworkStateTrackerPre28, i: Int) : this(tracker, i, 7)
	/**
	 * Reason is 9 when classId is 4, which both methods handle through their else branch (storage
	 * not low), and 6 for any other classId.
	 */
	public constructor(tracker: ConstraintTracker<Boolean>, classId: Int) : this(tracker, classId, if (classId == 4) 9 else 6)
	public constructor(tracker: BatteryNotLowTracker) : this(tracker, 0, 5)
	public override fun hasConstraint(workSpec: WorkSpec): Boolean = when (this.classId) {
		0 -> workSpec.constraints.requiresBatteryNotLow
		1 -> workSpec.constraints.requiresCharging
		2 -> workSpec.constraints.requiredNetworkType == NetworkType.CONNECTED
		3 -> workSpec.constraints.requiredNetworkType == NetworkType.UNMETERED
		else -> workSpec.constraints.requiresStorageNotLow
	}
	/**
	 * value is cast by classId: classIds 2 and 3 need a NetworkState and every other classId needs
	 * a Boolean, so a mismatched tracker throws ClassCastException.
	 */
	public override fun isConstrained(value: Any): Boolean = when (this.classId) {
		0 -> !(value as Boolean)
		1 -> !(value as Boolean)
		2 -> {
			val state = value as NetworkState
			// On API 26 and up an unvalidated network also blocks; for example, connected, not
			// blocked and unvalidated is unconstrained on API 25 but constrained on API 26.
			state.isBlocked || !state.isConnected || (Build.VERSION.SDK_INT >= 26 && !state.isValidated)
		}
		3 -> {
			val state = (value as NetworkState)
			// Constrained if disconnected, metered or blocked; validation is not checked here.
			!state.isConnected || state.isMetered || state.isBlocked
		}
		else -> !(value as Boolean)
	}
}
