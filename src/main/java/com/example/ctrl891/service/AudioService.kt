/*
 * Connects Java Sound lines to the shared audio stream. startRecord opens an input line, and a
 * daemon thread publishes what it reads through AudioPublisher. startPlayback subscribes the
 * output line to the stream's Flux. The WAV calls are passed to WavPlayer, which publishes into
 * the same stream. init posts whether each configured device can give a line. The start and stop
 * methods are synchronized, so the line fields and the playback subscription change together. A
 * second start while a line is open returns true without opening another.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.AUDIO_IN_STATE
import com.example.ctrl891.model.AUDIO_OUT_STATE
import com.example.ctrl891.model.AudioFile
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import kotlin.concurrent.thread
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import reactor.core.Disposable
import reactor.core.publisher.Flux
import reactor.core.scheduler.Schedulers

/**
 * Records from the input device into the audio stream, plays the stream on the output device and
 * plays WAV files from audio/ into the stream.
 */
@Service
class AudioService(
    val messageService: MessageService,
    val audioPublisher: AudioPublisher,
    val flux: Flux<ByteArray>
) {
    private val logger = KotlinLogging.logger {}

    // 44100 Hz, 16 bit, mono: the 88200 bytes a second that WavPlayer sends
    val format = AudioFormat(44100f, 16, 1, true, false)
    val wavPlayer = WavPlayer(audioPublisher)

    // Mixer names; empty is the system's default device.
    @Value("\${audio.input:}")
    private val inputDevice: String = ""

    @Value("\${audio.output:}")
    private val outputDevice: String = ""

    var recordLine: TargetDataLine? = null
    var playbackLine: SourceDataLine? = null
    var playback: Disposable? = null

    fun init() {
        // connected is true when a line of this format can be obtained; the line is not opened
        // here.
        messageService.addCatMessage(AUDIO_IN_STATE(audioDeviceName = inputDevice.ifEmpty { "default" },
            connected = lineSupported(inputDevice, TargetDataLine::class.java)))
        messageService.addCatMessage(AUDIO_OUT_STATE(audioDeviceName = outputDevice.ifEmpty { "default" },
            connected = lineSupported(outputDevice, SourceDataLine::class.java)))
    }

    fun listDevices() {
        AudioSystem.getMixerInfo().forEach { logger.info("audio device: ${it.name}, ${it.description}") }
    }

    private fun lineInfo(c: Class<out Line>) = DataLine.Info(c, format)

    private fun lineSupported(device: String, c: Class<out Line>) = runCatching { getLine(device, c) }.isSuccess

    /**
     * A named device must match a mixer name exactly. No match throws NoSuchElementException,
     * which lineSupported and the start methods turn into false.
     */
    private fun getLine(device: String, c: Class<out Line>): Line =
        if (device.isEmpty()) AudioSystem.getLine(lineInfo(c))
        else AudioSystem.getMixer(AudioSystem.getMixerInfo().first { it.name == device }).getLine(lineInfo(c))

    @Synchronized
    fun startRecord(): Boolean {
        if (recordLine != null) return true
        val line = try {
            (getLine(inputDevice, TargetDataLine::class.java) as TargetDataLine).apply { open(format); start() }
        } catch (e: Exception) {
            logger.warn("no audio input: $e")
            return false
        }
        recordLine = line
        thread(start = true, isDaemon = true, name = "AudioRecord") {
            // frameSize is 2 bytes, so the buffer holds 8820 bytes: 0.1 s at 88200 bytes a second.
            val buffer = ByteArray(format.frameSize * 4410)
            // Compares by identity. After stopRecord, or after a stop and a new start, recordLine
            // is no longer this line and the loop ends.
            while (recordLine === line) {
                // read blocks until the buffer is full or the line is stopped; when stopped, it
                // returns what it has so far.
                val n = line.read(buffer, 0, buffer.size)
                // Checked again so that a chunk read during stopRecord is dropped. copyOf is
                // needed because the next read reuses the buffer.
                if (n > 0 && recordLine === line) audioPublisher.publish(buffer.copyOf(n))
            }
            // Closed here, on the reading thread, after its last read.
            line.close()
        }
        return true
    }

    @Synchronized
    fun stopRecord() {
        recordLine?.let {
            recordLine = null
            // Stopping unblocks the pending read; the reading thread then closes the line.
            it.stop()
        }
    }

    @Synchronized
    fun startPlayback(): Boolean {
        if (playbackLine != null) return true
        val line = try {
            (getLine(outputDevice, SourceDataLine::class.java) as SourceDataLine).apply { open(format); start() }
        } catch (e: Exception) {
            logger.warn("no audio output: $e")
            return false
        }
        playbackLine = line
        // Writes run on a boundedElastic worker, where line.write may block while the line's
        // buffer is full without holding up the publisher.
        playback = flux.publishOn(Schedulers.boundedElastic()).subscribe { line.write(it, 0, it.size) }
        return true
    }

    @Synchronized
    fun stopPlayback() {
        // The subscription is disposed before the line is closed, so no later chunk is written to
        // a closed line.
        playback?.dispose()
        playback = null
        playbackLine?.let {
            playbackLine = null
            it.stop()
            it.close()
        }
    }

    fun startPlayWav(name: String) = wavPlayer.startPublishWaveFile(name)

    fun stopPlayWav() = wavPlayer.stopPublishWaveFile()

    fun listWav(): List<AudioFile> = wavPlayer.listWave()
}
