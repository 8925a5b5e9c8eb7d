/*
 * Stores each message in MessageRepository and emits it to the live flow. start adds a CAT_TIME
 * message every second from a daemon thread.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.CAT_TIME
import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.Message
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import org.springframework.stereotype.Service

/**
 * Every message goes to the repository (latest of each cmd) and to the live stream of all clients.
 */
@Service
class MessageService(val messageRepository: MessageRepository) {

    /**
     * With DROP_OLDEST, tryEmit never fails: a subscriber more than 256 messages behind loses the
     * oldest ones.
     */
    val messages = MutableSharedFlow<Message>(extraBufferCapacity = 256, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    fun start() {
        thread(start = true, isDaemon = true, name = MessageService::class.simpleName) {
            while (true) {
                addCatMessage(CAT_TIME(time = System.currentTimeMillis()))
                Thread.sleep(1000)
            }
        }
    }

    /**
     * Synchronized so that store and emit happen in one order across caller threads.
     */
    @Synchronized
    fun addCatMessage(cat: CatCommand) {
        val m = Message(cat = cat)
        messageRepository.add(m)
        messages.tryEmit(m)
    }
}
