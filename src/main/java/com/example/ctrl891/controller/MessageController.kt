package com.example.ctrl891.controller

import com.example.ctrl891.mapToViewModel
import com.example.ctrl891.model.MessageVM
import com.example.ctrl891.service.MessageRepository
import com.example.ctrl891.service.MessageService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onSubscription
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@CrossOrigin
@RestController
@RequestMapping("/message")
class MessageController(
    val messageRepository: MessageRepository,
    val messageService: MessageService
) {

    /**
     * The latest stored message of each cmd first, then every message as it is posted. The latest
     * are copied under the lock that addCatMessage holds while it stores.
     */
    @CrossOrigin
    @GetMapping("/stream", produces = [MediaType.TEXT_EVENT_STREAM_VALUE])
    fun stream(): Flow<MessageVM> = messageService.messages
        .onSubscription { emitAll(synchronized(messageService) { messageRepository.findLatest() }) }
        .mapToViewModel()
}
