/*
 * The output device types that count as a headset or other external output, and the audio and
 * foreground-service resets shared by MainActivity, ChannelHandler and VoiceDialogPlugin.
 */
package app.call

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager

import com.cyretro.app.VoiceCallForegroundService

object AudioTypes {

    val headsetTypes: Set<Int> = setOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_HEARING_AID,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
    )

    operator fun contains(type: Int): Boolean = type in headsetTypes

    fun stopVoiceForegroundService(context: Context) {
        context.stopService(Intent(context, VoiceCallForegroundService::class.java))
    }

    // 音频模式复位为 MODE_NORMAL，关闭扬声器
    fun resetAudio(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = false
    }
}
