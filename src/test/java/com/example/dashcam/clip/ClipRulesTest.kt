/*
 * Checks the two pure rules behind clips: ClipPlanner turns a start and length into a ClipPlan
 * spanning start to start plus length, and ClipCatalog builds the clip list only from file names
 * it created. A length of 1 to 15,000 ms and a non-negative start are required.
 */
package com.example.dashcam.clip

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class ClipRulesTest {
    @Test
    fun plannerTakesWindowsOfUpTo15Seconds() {
        assertEquals(ClipPlan(5_000, 20_000), ClipPlanner.plan(5_000, 15_000))
        assertEquals(15_000L, ClipPlanner.plan(5_000, 15_000).durationMs)
        // Each pair breaks one bound: a negative start, a zero length, and one millisecond over
        // 15,000.
        for ((start, length) in listOf(-1L to 15_000L, 0L to 0L, 0L to 15_001L)) {
            assertThrows(IllegalArgumentException::class.java) { ClipPlanner.plan(start, length) }
        }
    }

    @Test
    fun catalogListsFinishedClipsFromTheirNames() {
        val dir = File(Files.createTempDirectory("clips").toFile(), "RW4-clips")
        val catalog = ClipCatalog(dir)
        catalog.prepare()
        val old = catalog.finalFile("a1", 1_000, 9_500).apply { writeBytes(ByteArray(3)) }
        catalog.finalFile("b2", 2_000, 15_000).writeBytes(ByteArray(5))
        val partial = catalog.partialFile("c3", 3_000, 15_000).apply { writeBytes(ByteArray(1)) }
        File(dir, "notes.mp4").writeBytes(ByteArray(1))
        // Only final files are listed; the partial and notes.mp4 are skipped, and b2, with the
        // later start of 2,000, comes first.
        assertEquals(listOf("b2", "a1"), catalog.scan().map { it.id })
        // The size 3 matches the bytes written to a1's file.
        assertEquals(catalog.saved("a1", old, 1_000, 9_500, 3), catalog.scan()[1])
        // A partial left by an export that never finished is removed when the catalog is prepared.
        catalog.prepare()
        assertFalse(partial.exists())
    }
}
