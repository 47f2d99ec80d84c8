/*
 * Captures 16 kHz mono PCM16 from the microphone in 320-sample frames on an IO coroutine, applies
 * the stored mic gain, measures the RMS level and decides per frame whether to transmit. A frame
 * goes to onAudioFrame while PTT is pressed or VOX is holding open. Incoming PCM goes to
 * playFrame, which writes it to a streaming track and updates the playback level. start must run
 * first, as it builds the recorder and player that the loop and playFrame use. stop tears them
 * down, and destroy also cancels the scope.
 */
package com.renriro.app.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import com.renriro.app.data.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Handles microphone capture, playback, and PTT/VOX transmit control.
 *
 * Audio format: 16 kHz, mono, PCM16, 20 ms frames of 640 bytes.
 */
class AudioEngine(private val context: Context) {

    /**
     * The capture loop reads micGain from here on every frame, so a changed setting applies on the
     * next frame.
     */
    private val prefs = AppPreferences(context)

    companion object {
        private const val TAG = "AudioEngine"
        const val SAMPLE_RATE = 16000
        const val FRAME_MS = 20
        const val FRAME_SAMPLES = SAMPLE_RATE * FRAME_MS / 1000   // 320 samples
        const val FRAME_BYTES = FRAME_SAMPLES * 2                  // 640 bytes (int16 mono)
    }

    /**
     * SupervisorJob keeps a failure in one launched job from cancelling the scope; only destroy
     * cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var recorder: AudioRecord? = null
    private var player: AudioTrack? = null
    private var captureJob: Job? = null

    private val _isTransmitting = MutableStateFlow(false)
    val isTransmitting: StateFlow<Boolean> = _isTransmitting.asStateFlow()

    private val _audioLevel = MutableStateFlow(0f)
    val audioLevel: StateFlow<Float> = _audioLevel.asStateFlow()

    private val _playbackLevel = MutableStateFlow(0f)
    val playbackLevel: StateFlow<Float> = _playbackLevel.asStateFlow()

    // Receives outgoing PCM frames while transmitting
    var onAudioFrame: ((ByteArray) -> Unit)? = null

    // VOX
    var isVoxEnabled = false
    /**
     * Compared with the frame RMS, which divides samples by 32767 and so lies roughly in 0..1.
     */
    var voxThreshold = 0.04f
    /**
     * A loud frame sets this to VOX_HOLD_FRAMES, and each frame decrements it; VOX counts as
     * active while it is above zero.
     */
    private var voxHoldCounter = 0
    private val VOX_HOLD_FRAMES = 15  // ~300 ms hold after silence

    // PTT pressed state
    var isPttPressed = false

    // ── Lifecycle ──────────────────────────────────────────────────

    fun start() {
        // Both objects must exist before startCapture. That method returns early when recorder is
        // null, as after a denied permission, so no capture job starts.
        initRecorder()
        initPlayer()
        startCapture()
        Log.i(TAG, "Audio engine started")
    }

    fun stop() {
        // The job is cancelled and the recorder stopped, which ends a read in progress. The loop
        // is awaited before the recorder is released and nulled.
        captureJob?.cancel()
        recorder?.stop()
        runBlocking { captureJob?.join() }
        recorder?.release(); recorder = null
        player?.stop(); player?.release(); player = null
        _isTransmitting.value = false
        _audioLevel.value = 0f
        Log.i(TAG, "Audio engine stopped")
    }

    // ── Playback ───────────────────────────────────────────────────

    fun playFrame(pcm: ByteArray) {
        // The write is skipped while player is null (before start or after stop), but the level
        // below is still updated.
        player?.write(pcm, 0, pcm.size)
        // compute playback level
        if (pcm.size >= 2) {
            var sum = 0.0
            val shorts = pcm.size / 2
            for (i in 0 until shorts) {
                // Decodes little-endian: the low byte is masked to 0..255 and the high byte keeps
                // its sign, so bytes 0x00, 0x80 give -32768.
                val s = (pcm[2*i].toInt() and 0xFF) or (pcm[2*i+1].toInt() shl 8)
                val f = s.toShort() / 32767f
                sum += f * f
            }
            // RMS of samples scaled by 1/32767; a full-scale square wave gives about 1.0.
            _playbackLevel.value = Math.sqrt(sum / shorts).toFloat()
        }
    }

    // ── Recording ─────────────────────────────────────────────────

    private fun initRecorder() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "RECORD_AUDIO not granted")
            return
        }
        // Takes the larger of the platform minimum and four frames (2560 bytes).
        val minBuf = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            FRAME_BYTES * 4
        )
        recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            minBuf
        )
    }

    private fun initPlayer() {
        val minBuf = maxOf(
            AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
            FRAME_BYTES * 4
        )
        player = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(minBuf)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        player?.play()
    }

    private fun startCapture() {
        val rec = recorder ?: return
        // Recording must start before the loop reads. Each pass fills the same two buffers with
        // one frame.
        rec.startRecording()
        captureJob = scope.launch {
            val shortBuf = ShortArray(FRAME_SAMPLES)
            val byteBuf = ByteArray(FRAME_BYTES)
            while (isActive) {
                // Stops once the recorder has been released
                val n = recorder?.read(shortBuf, 0, FRAME_SAMPLES) ?: break
                // Zero or negative results from read skip the frame, so rms never divides by a
                // length of zero.
                if (n <= 0) continue
                val gain = prefs.micGain
                for (i in 0 until n) {
                    // Gain is applied with clamping to the int16 range: 20000 at gain 2.0 gives
                    // 40000, stored as 32767.
                    shortBuf[i] = (shortBuf[i] * gain).toInt().coerceIn(-32768, 32767).toShort()
                }

                // Level meter
                val level = rms(shortBuf, n)
                _audioLevel.value = level

                // VOX detection
                if (level > voxThreshold) voxHoldCounter = VOX_HOLD_FRAMES
                // Trace: a loud frame sets 15, counts as active, then drops to 14. The next 14
                // frames stay active, so one loud frame holds VOX open for 15 frames, about 300
                // ms.
                val voxActive = isVoxEnabled && voxHoldCounter > 0
                if (voxHoldCounter > 0) voxHoldCounter--

                // Should transmit?
                val shouldTx = isPttPressed || voxActive
                // Set on every frame, so the flag falls as soon as PTT is released and the VOX
                // hold has run out.
                _isTransmitting.value = shouldTx

                if (shouldTx) {
                    shortsToBytes(shortBuf, byteBuf, n)
                    // Only the n samples read are converted. copyOf hands the callback its own
                    // array, because byteBuf is overwritten on the next frame.
                    onAudioFrame?.invoke(byteBuf.copyOf(n * 2))
                }
            }
        }
    }

    /**
     * The only caller passes a positive len, because frames with n <= 0 are skipped first.
     */
    private fun rms(buf: ShortArray, len: Int): Float {
        var sum = 0.0
        for (i in 0 until len) {
            val f = buf[i] / 32767f
            sum += f * f
        }
        return Math.sqrt(sum / len).toFloat()
    }

    private fun shortsToBytes(src: ShortArray, dst: ByteArray, len: Int) {
        for (i in 0 until len) {
            val s = src[i].toInt()
            // Writes the low byte first, matching the decode in playFrame; -2 becomes 0xFE, 0xFF.
            dst[2*i]     = (s and 0xFF).toByte()
            dst[2*i + 1] = (s shr 8).toByte()
        }
    }

    fun destroy() {
        stop()
        // The scope is cancelled only after stop has waited for the capture job to end.
        scope.cancel()
    }
}
