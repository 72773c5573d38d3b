/*
 * Tests OutlineSetting, which reads an outline width from a settings store and keeps it current.
 * The fixture injects every side effect. worker runs a task at once, later records each retry
 * delay and keeps only the latest task, watch keeps the change callback, and log lines are
 * collected. A test therefore steps the timer by calling pending and simulates a store change by
 * calling onChange. The cases cover which answers give a width, retry back-off, timer polling
 * while the watch is refused, and recovery after refused hand-offs.
 */
package com.ralveto.qstiles

import com.ralveto.qstiles.OutlineSetting.Answer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.concurrent.RejectedExecutionException

class OutlineSettingTest {
    private val own = "com.ralveto.qstiles"
    private val delays = mutableListOf<Long>()
    private val logs = mutableListOf<String>()
    private var pending: (() -> Unit)? = null
    private var onChange: (() -> Unit)? = null

    /**
     * The constructor order is worker, later, watch, query, log; the defaults run work at once and
     * never really wait.
     */
    private fun setting(
        query: () -> Answer,
        watch: ((() -> Unit) -> Unit) = { onChange = it },
        worker: ((() -> Unit) -> Unit) = { it() },
        later: (Long, () -> Unit) -> Unit = { s, block -> delays += s; pending = block },
    ) = OutlineSetting(worker, later, watch, query, { logs += it })

    @Test
    fun onlyAnAnswerFromTheModulesOwnStoreGivesAWidth() {
        // outcome gives a width paired with a retry flag. An answer from a foreign or null source,
        // or with a false second field, gives no width and asks for a retry.
        assertEquals(null to true, OutlineSetting.outcome("com.example.settings", true, 2f))
        assertEquals(null to true, OutlineSetting.outcome(null, true, 2f))
        assertEquals(null to true, OutlineSetting.outcome(own, false, 2f))
        // From the module's own store a missing width or 1.2 gives nothing and no retry, 2.5 is
        // kept, and 9 is capped at 4.
        assertEquals(null to false, OutlineSetting.outcome(own, true, null))
        assertEquals(null to false, OutlineSetting.outcome(own, true, 1.2f))
        assertEquals(2.5f to false, OutlineSetting.outcome(own, true, 2.5f))
        assertEquals(4f to false, OutlineSetting.outcome(own, true, 9f))
    }

    @Test
    fun unansweredAsksAreRetriedOneAtATimeWithAGrowingDelay() {
        val answers = ArrayDeque<Answer>()
        // The query throws while no answer is queued, so every ask fails until the test adds one.
        val setting = setting(query = { answers.removeFirstOrNull() ?: throw IllegalStateException("store gone") })
        // A second start while a retry is already pending sets no second timer.
        setting.start()
        setting.start()
        assertEquals(listOf(10L), delays)
        // A change while a retry waits asks again but sets no second timer.
        onChange!!()
        assertEquals(listOf(10L), delays)
        // Four more failures take the delays 10, 20, 40, 60, 60: each delay doubles and stops at
        // 60.
        repeat(4) { pending!!() }
        assertEquals(listOf(10L, 20L, 40L, 60L, 60L), delays)

        answers += Answer(own, true, 2.5f)
        // A good answer sets the width and schedules nothing more.
        pending!!()
        assertEquals(2.5f, setting.width)
        assertEquals(5, delays.size)

        // After a good answer the next failure starts the delays over, and the width is dropped.
        onChange!!()
        // The failure after a success restarts the back-off at 10 and clears the stored width.
        assertEquals(10L, delays.last())
        assertNull(setting.width)
    }

    @Test
    fun withoutAWatchTheStoreIsAskedOnTheTimerUntilTheWatchTakes() {
        // The watch throws twice before it registers the change callback.
        var refusals = 2
        val setting = setting(
            query = { Answer(own, true, 3f) },
            watch = { if (refusals-- > 0) throw SecurityException("not exported") else onChange = it },
        )
        setting.start()
        // The width is read at start even though the watch was refused; the timer is then used to
        // try the watch again.
        assertEquals(3f, setting.width)
        // The second refusal doubles the delay to 20, yet the "not watched" line is logged only
        // once.
        pending!!()
        assertEquals(listOf(10L, 20L), delays)
        assertEquals(1, logs.count { it.startsWith("RalveTo outline: settings not watched") })

        // Once the watch registers, no further timer is set, and a change after a good answer sets
        // none either.
        pending!!()
        assertEquals(listOf(10L, 20L), delays)
        assertEquals("RalveTo outline: settings watched", logs.last())
        onChange!!()
        assertEquals(listOf(10L, 20L), delays)
    }

    @Test
    fun refusedHandOversLeaveTheNextAttemptPossible() {
        // Both the worker and the timer start out rejecting work, as a shut-down executor would.
        var workerUp = false
        var laterUp = false
        var asked = 0
        val setting = setting(
            query = { asked++; Answer(null, false, null) },
            worker = { if (workerUp) it() else throw RejectedExecutionException("shut down") },
            later = { s, block -> if (!laterUp) throw RejectedExecutionException("shut down"); delays += s; pending = block },
        )
        setting.start()
        // A rejected worker means the store is never asked, and a later start can still get
        // through.
        assertEquals(0, asked)
        workerUp = true
        setting.start()
        assertEquals(1, asked)
        // A rejected timer records no delay, but the next change can still set one at 10.
        assertEquals(listOf<Long>(), delays)
        laterUp = true
        onChange!!()
        assertEquals(listOf(10L), delays)
        // Only the text before " (" is compared, so any detail in parentheses is ignored.
        assertEquals(
            listOf("RalveTo outline: settings not read", "RalveTo outline: retry not set"),
            logs.map { it.substringBefore(" (") },
        )
    }
}
