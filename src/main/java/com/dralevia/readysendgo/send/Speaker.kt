/*
 * Speaks a piece of text through the platform text-to-speech engine and blocks the calling thread
 * until speaking ends or a timeout passes. A fresh engine is created for each call and shut down
 * before returning.
 */
package com.dralevia.readysendgo.send

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Speaks text out loud using the phone's Text-to-Speech. Blocks until it finishes or times out.
 */
object Speaker {
    /**
     * Returns false for blank text, a failed or slow engine start, a rejected speak request or any
     * exception; otherwise it returns true.
     */
    fun speak(ctx: Context, text: String, alarmVolume: Boolean = false): Boolean {
        if (text.isBlank()) return false
        val ready = CountDownLatch(1)
        val done = CountDownLatch(1)
        var status = TextToSpeech.ERROR
        var tts: TextToSpeech? = null
        return try {
            // The init callback stores the status and releases the latch, so start-up is capped at
            // 10 seconds and any non-SUCCESS status aborts.
            tts = TextToSpeech(ctx.applicationContext) { s -> status = s; ready.countDown() }
            if (!ready.await(10, TimeUnit.SECONDS) || status != TextToSpeech.SUCCESS) {
                runCatching { tts?.shutdown() }; return false
            }
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                // onDone and onError both release done, so the wait below ends early on either
                // outcome.
                override fun onDone(utteranceId: String?) { done.countDown() }
                @Deprecated("Deprecated in Java") override fun onError(utteranceId: String?) { done.countDown() }
            })
            val params = Bundle()
            // With alarmVolume the utterance plays on the alarm stream and follows the alarm
            // volume.
            if (alarmVolume) params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ALARM)
            val r = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "readysendgo")
            if (r != TextToSpeech.SUCCESS) { runCatching { tts?.shutdown() }; return false }
            // The await result is ignored, so a 60-second timeout still leads to shutdown and
            // true.
            done.await(60, TimeUnit.SECONDS)
            runCatching { tts?.shutdown() }
            true
        } catch (_: Exception) {
            runCatching { tts?.shutdown() }
            false
        }
    }
}
