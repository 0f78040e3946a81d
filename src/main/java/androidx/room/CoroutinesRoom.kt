package androidx.room

import java.util.concurrent.Callable
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * A helper class that can receive requests to execute some code in a Coroutines friendly way.
 * <p>
 * Coroutines' cancellation is cooperative hence, any blocking operation performed in a coroutine
 * will prevent it from being cancelled until it is complete. This helper allows us to convert
 * blocking database operations into coroutine friendly methods.
 */
class CoroutinesRoom private constructor() {
    companion object {
        @JvmStatic
        suspend fun <R> execute(
            db: RoomDatabase,
            inTransaction: Boolean,
            callable: Callable<R>
        ): R {
            // If a transaction is already open, run the call inline on this thread, because
            // switching dispatchers would move it off the connection holding the transaction.
            if (db.isOpen && db.inTransaction()) {
                return callable.call()
            }

            @Suppress("DEPRECATION")
            val context = coroutineContext[TransactionElement]?.dispatcher ?: if (inTransaction)
                db.transactionDispatcher else db.queryDispatcher

            return withContext(context) {
                callable.call()
            }
        }
    }
}

/** Runs queries on the database's query executor; one dispatcher per database. */
internal val RoomDatabase.queryDispatcher: CoroutineDispatcher
    get() = backingFieldMap.getOrPut("QueryDispatcher") {
        queryExecutor.asCoroutineDispatcher()
    } as CoroutineDispatcher

/** Runs transactions on the database's transaction executor; one dispatcher per database. */
internal val RoomDatabase.transactionDispatcher: CoroutineDispatcher
    get() = backingFieldMap.getOrPut("TransactionDispatcher") {
        transactionExecutor.asCoroutineDispatcher()
    } as CoroutineDispatcher
