/*
 * Calls Repo directly, with no UI, against the JSON file in the app's files dir. Each test calls
 * Repo.init itself, so a test that writes the file first controls what init reads.
 */
package com.dralevia.readysendgo

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dralevia.readysendgo.data.HistoryItem
import com.dralevia.readysendgo.data.Method
import com.dralevia.readysendgo.data.MethodType
import com.dralevia.readysendgo.data.Repo
import com.dralevia.readysendgo.data.Schedule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The stored data's rules: defaults, the damaged file, the history cap, saving and restoring. */
@RunWith(AndroidJUnit4::class)
class RepoTest {
    @get:Rule
    val fresh = FreshApp()

    /**
     * The file Repo.init reads and Repo writes its data to.
     */
    private val file get() = File(app.filesDir, "readysendgo.json")

    @Test
    fun aDamagedFileIsKeptAsideAndTheDefaultsComeBack() {
        // With unparseable JSON, init moves the text to readysendgo.json.damaged, starts from the
        // defaults and writes them back.
        file.writeText("{ broken")
        Repo.init(app)
        assertEquals("{ broken", File(app.filesDir, "readysendgo.json.damaged").readText())
        val methods = Repo.data.value.methods
        // The defaults hold one method per type in enum order. Each id is the lowercased type name
        // plus -1; for example, NOTIFY becomes notify-1.
        assertEquals(MethodType.entries.map { it.name.lowercase() + "-1" }, methods.map { it.id })
        assertEquals(setOf(MethodType.NOTIFY, MethodType.ALARM), methods.filter { it.enabled }.map { it.type }.toSet())
        assertTrue(file.readText().contains("notify-1"))
    }

    @Test
    fun historyKeepsTheNewest300() {
        Repo.init(app)
        // Adds 301 items with times 0 to 300. The oldest, t0, is dropped, and the list runs newest
        // first.
        repeat(301) { Repo.addHistory(HistoryItem(it.toLong(), "t$it", "m", "", true, "")) }
        val h = Repo.data.value.history
        assertEquals(300, h.size)
        assertEquals("t300" to "t1", h.first().title to h.last().title)
    }

    @Test
    fun aMessageWithNoRunLeftIsStoredOff() {
        Repo.init(app)
        // The nextRun of 5 passed in is replaced. With no run left, the schedule is stored as 0
        // and switched off.
        Repo.saveSchedule(app, Schedule(1, "Past", date = "2020-01-01", nextRun = 5))
        val s = Repo.schedule(1)!!
        assertFalse(s.enabled)
        assertEquals(0L, s.nextRun)
        // Switching on a schedule with no run returns false, and so does switching an id that does
        // not exist.
        assertFalse(Repo.setScheduleEnabled(app, 1, true))
        assertFalse(Repo.setScheduleEnabled(app, 2, false))
    }

    @Test
    fun restoreSwitchesOffWhatLostItsSecretAndKeepsTheOnDeviceMethods() {
        Repo.init(app)
        // A backup with one webhook whose config is empty. The restore counts it as needing a
        // secret and stores it off.
        val backup = """{"format":"ReadySendGo","methods":[
            {"id":"hook-9","type":"WEBHOOK","name":"Hook","enabled":true,"config":{}}]}"""
        assertEquals(
            "Restored 0 message(s) and 1 send method(s). 1 method(s) need a password or key re-entered.",
            Repo.importBackup(app, backup)
        )
        val methods = Repo.data.value.methods
        // Backed-up methods come first, followed by this device's NOTIFY and ALARM methods, which
        // are kept.
        assertEquals(listOf(MethodType.WEBHOOK, MethodType.NOTIFY, MethodType.ALARM), methods.map { it.type })
        assertFalse(methods.first().enabled)
        Repo.saveMethod(Method("x", MethodType.SMS, "x"))
        // After importing a backup with no methods, the count stays at 4, the same as after x was
        // added.
        Repo.importBackup(app, """{"format":"ReadySendGo","methods":[]}""")
        assertEquals(4, Repo.data.value.methods.size)
    }
}
