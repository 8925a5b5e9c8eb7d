/*
 * Streams a WAV file from the audio directory to an AudioPublisher in fixed-size chunks on one
 * scheduled thread, and lists the WAV files found there. startPublishWaveFile reads the whole file
 * into memory, header included, and cuts it into chunks. It then schedules a task that publishes
 * one chunk per run and cancels itself when no chunks remain. isPlaying reports whether
 * waveFilePublishScheduler is non-null.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.AudioFile
import mu.KotlinLogging
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class WavPlayer(val publisher: AudioPublisher) {
  private val logger = KotlinLogging.logger {}

  val audioDirectory = "audio"
  // 88200 (see wav header)
  val dataPerSecond = 88200
  val ratePerSecond = 10

  val executor = Executors.newScheduledThreadPool(1)
  var waveFilePublishScheduler: ScheduledFuture<*>? = null


  fun feedTest() {
    val filename = "output.wav"
    startPublishWaveFile(filename)
  }

  fun startPublishWaveFile(filename: String) {
    // A file still playing stops first; its task would cancel this one's when it ends.
    stopPublishWaveFile()

    val data = File(audioDirectory, filename).readBytes()
    // 88200 / 10 gives chunks of 8820 bytes, and the last chunk holds whatever is left, so a
    // 20000-byte file yields 8820, 8820 and 2360.
    val chunksize = dataPerSecond / ratePerSecond
    val d = data.asList().chunked(chunksize)
    val total = d.size
    var count = 0
    val i = d.iterator()
    val publishNextChunk = Runnable {
      if (i.hasNext()) {
        val el = i.next()
        logger.info("send ${el.size} (${count++}/$total)")

        publisher.publish(el.toByteArray())
      } else {
        logger.info("no data")
        stopPublishWaveFile()
      }
    }

    // The period is 10 * 10 = 100 ms, so ten 8820-byte chunks per second add up to dataPerSecond.
    waveFilePublishScheduler = executor.scheduleAtFixedRate(publishNextChunk,
      0L,
      ratePerSecond * 10L,
      TimeUnit.MILLISECONDS
    )
    logger.info("scheduler started")

  }

  fun stopPublishWaveFile() {
    waveFilePublishScheduler?.let {
      it.cancel(false)
      waveFilePublishScheduler = null
    }
  }

  fun isPlaying(): Boolean {
    return waveFilePublishScheduler != null
  }

  fun listWave(): List<AudioFile> {
    val d = File(audioDirectory)
    // A missing directory gives an empty list instead of failing.
    val files = d.listFiles().orEmpty()

    return files.filter {
      // The match is on the name ending in 'wav', so 'x.wav' qualifies, and so would a name such
      // as 'notwav' with no dot.
      it.isFile && it.name.endsWith("wav")
    }.map {
      AudioFile(
        name = it.name,
        size = it.length(),
        lastModified = it.lastModified(),
        null
      )
    }
  }

}
