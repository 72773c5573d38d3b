/*
 * Keeps the outline width read from the settings store up to date. start hands one read to the
 * worker. Each read registers the change watcher if it is not yet in place, asks the store, and
 * turns the answer into a width through outcome. When the answer is unusable or watching failed,
 * it schedules a retry through later, waiting 10, 20, 40 and then 60 seconds. Apart from started
 * and width, the state is plain vars touched only by read and the blocks it schedules.
 */
package com.ralveto.qstiles

import com.ralveto.qstiles.settings.ModuleSettings
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The icon-outline choice, read from the module's settings store.
 *
 * The threads, the store and the logging are handed in. A failed ask does
 * not end the asking: it is retried with a growing delay.
 */
class OutlineSetting(
    /** Runs the given read. */
    private val worker: ((() -> Unit) -> Unit),
    /** Runs the given block after the given number of seconds. */
    private val later: (Long, () -> Unit) -> Unit,
    /** Calls the given block whenever the store changes. */
    private val watch: ((() -> Unit) -> Unit),
    /** Asks the store. */
    private val query: () -> Answer,
    private val log: (String) -> Unit,
) {

    /** What one ask read. */
    class Answer(val owner: String?, val answered: Boolean, val stored: Float?)

    /**
     * The outline the setting asks for, or null while the store has not
     * answered.
     */
    @Volatile
    var width: Float? = null
        /**
         * Written only by read. It becomes null again whenever an ask gives no usable answer.
         */
        private set

    /**
     * Atomic, so two threads calling start at once start only one read.
     */
    private val started = AtomicBoolean(false)
    private var watching = false
    // A refused registration is logged once; the log says when it takes.
    private var watchRefused = false
    private var retryPending = false
    private var retryDelay = FIRST_RETRY_SECONDS

    /**
     * Ask once, and again whenever the store changes. Only the first call
     * starts; if the read cannot be handed to the worker, a later call may
     * try again.
     */
    fun start() {
        if (started.get()) return
        // Only the caller that flips the flag goes on. The get before it merely skips the exchange
        // once started.
        if (!started.compareAndSet(false, true)) return
        try {
            worker { read() }
        } catch (t: Throwable) {
            // Cleared so that a later start call may hand the read over again.
            started.set(false)
            log("RalveTo outline: settings not read ($t)")
        }
    }

    /** The store has changed; ask again on the worker. */
    fun changed() {
        try {
            worker { read() }
        } catch (t: Throwable) {
            log("RalveTo outline: change not read ($t)")
        }
    }

    /**
     * One ask. Watching is registered first if it is not yet in place.
     *
     * An answer that needs asking again, or one read while the store is not
     * watched, schedules a retry; otherwise the retry delay starts over.
     */
    private fun read() {
        // Once registered, watching is never registered again. A refused registration is tried
        // again on every read.
        if (!watching) watching = watched()
        val answer = try {
            query()
        } catch (t: Throwable) {
            log("RalveTo outline: settings not read ($t)")
            // A throwing query counts as unanswered, so outcome asks again.
            UNANSWERED
        }
        val (stored, retry) = Companion.outcome(answer.owner, answer.answered, answer.stored)
        width = stored
        // Without a watcher no change will arrive, so asking keeps going on the timer even after a
        // good answer.
        if (retry || !watching) {
            retryLater()
        } else {
            // A good answer while watched sets the next retry chain back to 10 seconds.
            retryDelay = FIRST_RETRY_SECONDS
        }
    }

    /**
     * Registers for changes. A refusal is logged once, and so is the first
     * registration that takes after one.
     */
    private fun watched(): Boolean {
        return try {
            watch { changed() }
            if (watchRefused) {
                log("RalveTo outline: settings watched")
            }
            watchRefused = false
            true
        } catch (t: Throwable) {
            if (!watchRefused) {
                log("RalveTo outline: settings not watched ($t)")
            }
            watchRefused = true
            false
        }
    }

    private fun retryLater() {
        // At most one retry waits at a time, so reads during the wait do not stack timers.
        if (retryPending) return
        val wait = retryDelay
        retryPending = true
        try {
            later(wait) {
                retryPending = false
                read()
            }
            // The delay doubles only once later has accepted the block: 10, 20, 40, then 80 is
            // held to 60.
            retryDelay = (wait * 2).coerceAtMost(MAX_RETRY_SECONDS)
        } catch (t: Throwable) {
            // Cleared so a later read can schedule again. The delay is left unchanged.
            retryPending = false
            log("RalveTo outline: retry not set ($t)")
        }
    }

    companion object {
        // Seconds before the first retry, doubling up to the most.
        private const val FIRST_RETRY_SECONDS = 10L
        private const val MAX_RETRY_SECONDS = 60L

        private val UNANSWERED = Answer(null, false, null)

        /**
         * What one ask settles on, given what the store answered: the
         * outline, and whether to ask again.
         *
         * Only an answer from the module's own package is kept; anything
         * else gives no outline and asks again. An absent value with the
         * right owner stands.
         */
        fun outcome(owner: String?, answered: Boolean, stored: Float?): Pair<Float?, Boolean> {
            // The owner must be exactly the module's package and the store must have answered, or
            // the result is no width and another ask.
            return if (owner != "com.ralveto.qstiles" || !answered) {
                null to true
            } else {
                // A null stored value is passed on as it is, and no retry follows.
                ModuleSettings.outlineOverride(stored) to false
            }
        }
    }
}
