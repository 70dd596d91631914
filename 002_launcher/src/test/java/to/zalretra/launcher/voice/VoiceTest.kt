/*
 * Voice from the launcher's start: microphone asks through the permission callback, call audio
 * switches to communication mode with an echo canceler and comes back, and a refused microphone says so.
 */
package to.zalretra.launcher.voice

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.util.ReflectionHelpers
import to.zalretra.launcher.LauncherStart.Companion.answer
import to.zalretra.launcher.MainActivity

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Returns the Invoke itself, so a caller can look at its outcome before the command answers.
     */
    private fun voice(command: String, json: String = "{}") = activity.plugins.run("voice", command, json)

    /** Asks for the microphone and hands the answer back as the system would. */
    private fun microphone(answer: Int): String? {
        val invoke = voice("microphone")
        // No outcome yet means the command is waiting for the permission answer.
        assertNull(invoke.outcome)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // Granting before the result arrives lets a permission check inside the callback see the
        // grant.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The request code is the one the plugin registered its waiting call under, so this answer
        // reaches that call.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(answer))
        return answer(invoke)
    }

    @Test
    fun microphoneAsksAndIsAllowed() {
        assertEquals("""resolved {"allowed":true}""", microphone(PackageManager.PERMISSION_GRANTED))
        // With the permission already granted, a second ask answers without a new request.
        assertEquals("""resolved {"allowed":true}""", answer(voice("microphone")))
    }

    @Test
    fun microphoneRefused() {
        assertEquals("""resolved {"allowed":false}""", microphone(PackageManager.PERMISSION_DENIED))
    }

    @Test
    fun callAudioSwitchesAndComesBack() {
        // Registers an echo canceler effect with Robolectric's audio effects, so one can be
        // created for a session.
        ShadowAudioEffect.addEffect(AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
            "bb392ec0-8d4d-11e0-a896-0002a5d5c51b", AudioEffect.EFFECT_PRE_PROCESSING, "AEC", "test"))
        val audio = activity.getSystemService(AudioManager::class.java)!!
        answer(voice("startCallAudio"))
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertEquals("resolved {}", answer(voice("attachEchoCanceler", """{"sessionId":5}""")))
        // Robolectric's audio effects don't record Android 15's sessions, so the held canceler is read.
        val plugin = ReflectionHelpers.getField<Map<String, Any>>(activity.plugins, "plugins")["voice"]
        assertNotNull(ReflectionHelpers.getField<AcousticEchoCanceler?>(plugin, "echoCanceler"))
        answer(voice("stopCallAudio"))
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        // Stopping call audio must drop the held canceler along with restoring normal mode.
        assertNull(ReflectionHelpers.getField<AcousticEchoCanceler?>(plugin, "echoCanceler"))
    }
}
