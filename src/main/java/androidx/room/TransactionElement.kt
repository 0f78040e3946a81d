/*
 * Coroutine context element that records the dispatcher a transaction runs on; its companion Key
 * allows lookup as coroutineContext[TransactionElement].
 */
package androidx.room

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

internal class TransactionElement(
    /**
     * The dispatcher that this transaction currently runs on.
     */
    val dispatcher: ContinuationInterceptor
) : CoroutineContext.Element {
    companion object Key : CoroutineContext.Key<TransactionElement>

    override val key: CoroutineContext.Key<TransactionElement>
        get() = Key
}
