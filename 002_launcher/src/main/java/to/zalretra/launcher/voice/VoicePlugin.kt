/*
 * Tauri plugin that gives the webview microphone permission and call audio control: it checks or
 * requests RECORD_AUDIO, switches the device into communication mode with headset-first routing,
 * and attaches an echo canceler to a capture session. The state shared between commands is the
 * active flag and the held canceler, and the three call commands are synchronized on the plugin.
 * startCallAudio must come before stopCallAudio for the mode and routing to be restored. Errors
 * inside the call commands are caught, and each command still resolves with an empty object.
 */
package to.zalretra.launcher.voice

import android.Manifest
import android.app.Activity
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.audiofx.AcousticEchoCanceler
import android.os.Build
import app.tauri.PermissionState
import app.tauri.annotation.Command
import app.tauri.annotation.Permission
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

/**
 * Alias that ties RECORD_AUDIO to the permission-state lookups and requests below.
 */
private const val MICROPHONE = "microphone"

@TauriPlugin(
    permissions = [
        Permission(alias = MICROPHONE, strings = [Manifest.permission.RECORD_AUDIO]),
    ],
)
class VoicePlugin(private val activity: Activity) : Plugin(activity) {
    // Whether startCallAudio changed the audio mode and routing; undone in
    // releaseCallAudio.
    private var active = false

    // AEC on the call's capture audio session — see attachEchoCanceler.
    private var echoCanceler: AcousticEchoCanceler? = null

    @Command
    fun microphone(invoke: Invoke) {
        if (allowed()) {
            invoke.resolve(JSObject().put("allowed", true))
            return
        }
        // When not yet granted, Tauri asks the user and then passes this same invoke to answered.
        requestPermissionForAlias(MICROPHONE, invoke, "answered")
    }

    /**
     * Switch the audio stack into communication mode and route the call's
     * audio to a connected headset, with speakerphone as the fallback.
     */
    @Command
    @Synchronized
    fun startCallAudio(invoke: Invoke) {
        runCatching {
            audioManager()?.let { audio ->
                audio.mode = AudioManager.MODE_IN_COMMUNICATION
                routeCallAudio(audio)
                // Set only after both steps return without throwing; if routing throws, the flag
                // keeps its previous value.
                active = true
            }
        }
        invoke.resolve(JSObject())
    }

    /**
     * Attach `AcousticEchoCanceler` to the given audio session, releasing any
     * previous canceler first.
     */
    @Command
    @Synchronized
    fun attachEchoCanceler(invoke: Invoke) {
        runCatching {
            val sessionId = invoke.parseArgs(EchoCancelerArgs::class.java).sessionId

            // The old canceler is dropped before any new one is created, so at most one is held,
            // and a sessionId of 0 only detaches.
            echoCanceler?.release()
            echoCanceler = null

            if (sessionId > 0 && AcousticEchoCanceler.isAvailable()) {
                // create can return null, which leaves no canceler attached.
                AcousticEchoCanceler.create(sessionId)?.run {
                    enabled = true
                    echoCanceler = this
                }
            }
        }.onFailure {
            // Any failure drops the reference so releaseCallAudio won't release it again.
            echoCanceler = null
        }
        invoke.resolve(JSObject())
    }

    /** Restore the configuration [startCallAudio] changed. Safe to call when no call is active. */
    @Command
    @Synchronized
    fun stopCallAudio(invoke: Invoke) {
        releaseCallAudio()
        invoke.resolve(JSObject())
    }

    @PermissionCallback
    private fun answered(invoke: Invoke) {
        invoke.resolve(JSObject().put("allowed", allowed()))
    }

    /**
     * Any state other than GRANTED counts as not allowed.
     */
    private fun allowed(): Boolean = getPermissionState(MICROPHONE) == PermissionState.GRANTED

    /**
     * The safe cast yields null instead of throwing, and callers then skip their audio changes.
     */
    private fun audioManager(): AudioManager? =
        activity.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /**
     * Move communication audio to an attached headset or Bluetooth device, and
     * fall back to the loudspeaker otherwise.
     */
    private fun routeCallAudio(audio: AudioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = audio.availableCommunicationDevices
            // The first external device in list order wins, otherwise the built-in speaker; if
            // neither exists, routing is left unchanged.
            val device = devices
                .firstOrNull { isExternalAudioDevice(it.type) }
                ?: devices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            device?.let { audio.setCommunicationDevice(it) }
        } else {
            @Suppress("DEPRECATION")
            val headsetConnected = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .any {
                    // A2DP counts only on this older path, so A2DP headphones also keep the
                    // speakerphone off.
                    isExternalAudioDevice(it.type) ||
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                }

            @Suppress("DEPRECATION")
            audio.isSpeakerphoneOn = !headsetConnected
        }
    }

    private fun isExternalAudioDevice(type: Int): Boolean = when {
        // TYPE_BLE_HEADSET is only checked on API 31 and above.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            type == AudioDeviceInfo.TYPE_BLE_HEADSET -> true

        type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> true
        type == AudioDeviceInfo.TYPE_USB_HEADSET -> true
        type == AudioDeviceInfo.TYPE_WIRED_HEADSET -> true
        type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> true
        type == AudioDeviceInfo.TYPE_USB_DEVICE -> true
        else -> false
    }

    private fun releaseCallAudio() {
        // The canceler is released even when no call audio is active, so stop also detaches one
        // attached without start.
        runCatching { echoCanceler?.release() }
        echoCanceler = null

        // Repeated stop calls leave the audio mode alone.
        if (!active) {
            return
        }
        // Cleared before the restore so that a failing restore still counts as released.
        active = false
        runCatching {
            audioManager()?.let { audio ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audio.clearCommunicationDevice()
                } else {
                    @Suppress("DEPRECATION")
                    audio.isSpeakerphoneOn = false
                }
                // Routing is undone first, then the mode returns to normal.
                audio.mode = AudioManager.MODE_NORMAL
            }
        }
    }
}
