/*
 * Implements one Flow type whose collect switches on classId. Branch 0 runs a suspend lambda
 * against a SafeCollector. Branches 1 and else forward collection to a wrapped flow through an
 * adapter built with 1 or 2. Branch 2 combines an array of flows inside a FlowCoroutine. block
 * must hold what the chosen branch expects, or its cast fails.
 */
package kotlinx.coroutines.flow

import androidx.datastore.core.`DataStoreImpl$incrementCollector$2$1$1`
import androidx.work.impl.constraints.`WorkConstraintsTracker$track$$inlined$combine$1$2`
import androidx.work.impl.constraints.`WorkConstraintsTracker$track$$inlined$combine$1$3`
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.internal.`CombineKt$combineInternal$2`
import kotlinx.coroutines.flow.internal.FlowCoroutine
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.intrinsics.startUndispatchedOrReturn

/** Flow whose collection strategy is selected by [classId]. **/
@Suppress("UNCHECKED_CAST")
public class SafeFlow(private val classId: Int, private val block: Any) : Flow<Any?> {
	/**
	 * The public constructor always uses classId 0, so block is a suspend extension lambda on
	 * FlowCollector.
	 */
	public constructor(block: suspend FlowCollector<Any?>.() -> Unit) : this(0, block)
	public override suspend fun collect(collector: FlowCollector<Any?>) {
		when (this.classId) {
			0 -> {
				// The context is read at collect time, so the SafeCollector is bound to whichever
				// coroutine is collecting.
				val safeCollector = SafeCollector(collector, coroutineContext)
				try {
					(this.block as suspend FlowCollector<Any?>.() -> Unit).invoke(safeCollector)
				} finally {
					// Runs in finally, so it happens whether block completes, throws or is
					// cancelled.
					safeCollector.releaseIntercepted()
				}
			}
			// block must be the `FlowKt__LimitKt$dropWhile$$inlined$unsafeFlow$1` instance; only
			// the integer given to the collector adapter differs from the else branch.
			1 -> (this.block as `FlowKt__LimitKt$dropWhile$$inlined$unsafeFlow$1`).collect(`DataStoreImpl$incrementCollector$2$1$1`(1, collector))
			2 -> {
				val arrays: Array<Flow<Any?>> = this.block as Array<Flow<Any?>>
				val combine2 = `WorkConstraintsTracker$track$$inlined$combine$1$2`(arrays)
				val transform = `WorkConstraintsTracker$track$$inlined$combine$1$3`(3, null)
				// combineInternal gets the source flows, the two helpers combine2 and transform,
				// and the downstream collector, and emits combined values into that collector.
				val combineInternal = `CombineKt$combineInternal$2`(arrays, combine2, transform, collector, null)
				// Runs the combine body in a flow scope bound to the collecting coroutine
				suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
					val flowCoroutine = FlowCoroutine(continuation, continuation.context)
					// The body starts immediately on the current thread; if it suspends, collect
					// suspends until the FlowCoroutine completes.
					flowCoroutine.startUndispatchedOrReturn(flowCoroutine, combineInternal as suspend CoroutineScope.() -> Unit)
				}
			}
			else -> (this.block as `FlowKt__LimitKt$dropWhile$$inlined$unsafeFlow$1`).collect(`DataStoreImpl$incrementCollector$2$1$1`(2, collector))
		}
	}
}
