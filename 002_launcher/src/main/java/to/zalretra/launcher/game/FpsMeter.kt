/*
 * Reads frame counts from GameHost.frames into an array of 250 ms slices. From these it builds
 * per-second bars, a one-second rate and a five-second average. It also gathers memory, resident
 * size and thermal state from Android services and /proc. sample refreshes all the public state in
 * one pass, while strain refreshes only heat and lowMemory. cause reads whatever state was last
 * sampled. When the native library is missing, a call to frames reads as zero slices, so bars, fps
 * and the average all come out as 0.
 */
package to.zalretra.launcher.game

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.util.Locale

/*
 * Frame-rate history read from the game host, plus the phone's heat and
 * memory state.
 */
class FpsMeter(context: Context) {

    /**
     * Per-second rates for up to 119 complete slices, oldest first. A 0 marks an empty slice. The
     * array is one shorter than SLICES because the slice still being written is never shown.
     */
    val bars = IntArray(SLICES - 1)
    var fps = 0; private set
    var bytes = 0L; private set
    /**
     * Holds 0, 1 or 2 from heatOf, and stays NONE until strain first runs.
     */
    var heat = NONE; private set
    var lowMemory = false; private set

    private val activities = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    private val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager

    /**
     * Holds a pair for each slice: index 2i is the frame count and index 2i+1 is the recorded
     * frame time.
     */
    private val raw = IntArray(SLICES * 2)
    /**
     * One MemoryInfo, reused by every memory query.
     */
    private val info = ActivityManager.MemoryInfo()

    // Average frames per second over the last twenty slices.
    fun fiveSeconds(): Double {
        val filled = try { GameHost.frames(raw) } catch (_: UnsatisfiedLinkError) { 0 }
        // Twenty slices of 250 ms cover five seconds. Example: 600 frames gives 120.0.
        return framesIn(raw, filled, 20) / 5.0
    }

    /**
     * Refreshes bars, fps, bytes, heat and lowMemory in that order, from a single read of the
     * frame slices.
     */
    fun sample() {
        val filled = try { GameHost.frames(raw) } catch (_: UnsatisfiedLinkError) { 0 }
        fill(raw, filled, bars)
        fps = lastSecond(raw, filled)
        bytes = resident(statm())
        strain()
    }

    fun strain() {
        lowMemory = try {
            activities?.getMemoryInfo(info)
            // lowMemory stays false when no ActivityManager is available.
            activities != null && info.lowMemory
        } catch (_: RuntimeException) {
            false
        }
        // currentThermalStatus needs API 29, so older devices always report NONE.
        heat = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) NONE
               else heatOf(power?.currentThermalStatus ?: PowerManager.THERMAL_STATUS_NONE)
    }

    /*
     * One line of CPU clock, free memory, the game's resident memory, heat
     * and the low-memory flag.
     */
    fun stateLine(): String {
        // Megabytes of available memory, or -1 if the query throws.
        val free = try {
            activities?.getMemoryInfo(info)
            info.availMem / 1_048_576
        } catch (_: RuntimeException) {
            -1L
        }
        val ours = resident(statm()) / 1_048_576

        return "cpu ${cpuMhz("scaling_cur_freq")} of " +
            "${cpuMhz("cpuinfo_max_freq")} MHz, free $free MB, " +
            "game $ours MB, heat $heat, low ${if (lowMemory) "yes" else "no"}"
    }

    fun cause() = causeOf(heat, lowMemory, bars)

    // First line of this process's statm, or null when it cannot be read.
    private fun statm() = try {
        // The line is capped at 256 characters before it is parsed.
        File("/proc/self/statm").useLines { it.firstOrNull()?.take(256) }
    } catch (_: Exception) {
        null
    }

    private fun resident(line: String?) = residentBytes(line, PAGE)

    companion object {
        // The device's page size, 4096 when sysconf fails or reports an unlikely value.
        private val PAGE = try {
            Os.sysconf(OsConstants._SC_PAGESIZE)
                .takeIf { it in 1024L..1048576L } ?: 4096L
        } catch (_: Exception) {
            4096L
        }

        // 120 slices of 250 ms hold 30 seconds of history.
        const val SLICES = 120

        const val SLICE_MS = 250

        // causeOf counts a non-zero bar below this value as slow.
        const val SMOOTH = 30

        const val JERKY = 20

        const val STRAIN_FILE = "phone-state"

        // Causes of a slowdown.
        const val NONE = 0
        const val HOT = 1
        const val MEMORY = 2
        const val HEAVY = 3

        // Highest clock in MHz across the first sixteen cores, 0 where unreadable.
        private fun cpuMhz(node: String): Int {
            fun hz(core: Int) = try {
                File("/sys/devices/system/cpu/cpu$core/cpufreq/$node").readText().trim().toInt() / 1000
            } catch (_: Exception) {
                0
            }

            // Missing or unreadable cores read as 0, so they never raise the maximum.
            return (0 until 16).maxOf { hz(it) }
        }

        // Example: with filled 5, newest is 4 and shown is 4, so slices 0 to 3 land in bars 115 to
        // 118.
        fun fill(raw: IntArray, filled: Int, bars: IntArray) {
            bars.fill(0)

            // The slice at the write index is still being filled, so only the
            // ones before it are shown, newest at the end of the bars.
            val filled = filled.coerceIn(0, raw.size / 2)
            val newest = (filled - 1).coerceAtLeast(0)
            val shown = minOf(newest, bars.size)

            for (i in 0 until shown) {
                // Index of the count for slice newest - shown + i. The frame time follows it.
                val at = (newest - shown + i) * 2
                val count = raw[at]
                val used = raw[at + 1]
                if (count <= 0) continue

                // Frames in the slice scaled to a second, capped by the rate
                // its recorded frame time allows.
                var rate = count * 4
                if (used > 0) rate = minOf(rate, (used / 2 + 10000) / used)
                bars[bars.size - shown + i] = rate.coerceIn(0, 1000)
            }
        }

        // Frames in the last four complete slices.
        fun lastSecond(raw: IntArray, filled: Int) = framesIn(raw, filled, 4).coerceAtMost(1000L).toInt()

        // Sum of frames over up to `slices` complete slices before the write index.
        fun framesIn(raw: IntArray, filled: Int, slices: Int): Long {
            val filled = filled.coerceIn(0, raw.size / 2)
            val newest = (filled - 1).coerceAtLeast(0)
            // Example: filled 30 with 4 slices sums slices 25 to 28, and any negative count adds
            // 0.
            val then = maxOf(0, newest - slices)

            var counted = 0L
            for (i in then until newest) {
                counted += raw[i * 2].coerceAtLeast(0)
            }
            return counted
        }

        // Second statm field, in pages, times the page size; 0 when it is
        // missing, not all digits, or would overflow.
        fun residentBytes(line: String?, page: Long): Long {
            // The second field of statm is resident pages. Example: "5000 1200 300" with a
            // 4096-byte page gives 4,915,200 bytes.
            val pages = line?.trim()?.split(' ')?.filter { it.isNotEmpty() }?.getOrNull(1)
                ?.takeIf { it.length <= 12 && it.all(Char::isDigit) }?.toLongOrNull()
                ?: return 0L

            // Returns 0 instead of letting the multiplication overflow.
            if (pages > Long.MAX_VALUE / page) return 0L

            return pages * page
        }

        // Heat first, then low memory; otherwise heavy when most of at least
        // eight recent non-empty bars are below SMOOTH.
        fun causeOf(heat: Int, lowMemory: Boolean, bars: IntArray): Int {
            // Example: with no heat or memory strain, 10 non-empty bars of which 6 are below 30
            // give 12 > 10, so the result is HEAVY. Fewer than 8 non-empty bars give NONE.
            if (heat > 0) return HOT
            if (lowMemory) return MEMORY

            val settled = 20
            val window = bars.copyOfRange(maxOf(0, bars.size - settled), bars.size)
            val valid = window.count { it > 0 }
            if (valid < settled * 2 / 5) return NONE

            val slow = window.count { it in 1 until SMOOTH }
            return if (slow * 2 > valid) HEAVY else NONE
        }

        fun strainWords(heat: Int, lowMemory: Boolean): String {
            // Example: heat 1 with low memory gives "warm low".
            val word = if (heat >= 2) "hot" else if (heat == 1) "warm" else "cool"
            return word + if (lowMemory) " low" else " ok"
        }

        // Gigabytes with one decimal, using the given decimal separator.
        fun gigabytes(bytes: Long, decimal: String): String =
            String.format(Locale.ROOT, "%.1f", bytes / 1_073_741_824.0).replace(".", decimal)

        // SEVERE and above map to 2, MODERATE to 1, and lighter states to 0.
        fun heatOf(status: Int): Int = when {
            status >= PowerManager.THERMAL_STATUS_SEVERE -> 2
            status >= PowerManager.THERMAL_STATUS_MODERATE -> 1
            else -> 0
        }
    }
}
