package com.example.ctrl891

import com.example.ctrl891.model.Message
import com.example.ctrl891.model.MessageVM
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * This file contains `extension methods` for the objects and classes in this project.
 * These extension methods are used to map domain objects to view models and vice versa,
 * and also to map a Flow<Message> to a Flow<MessageVM>.
 */
fun MessageVM.asDomainObject(): Message = Message(
    this.timestamp,
    this.id,
    this.cat
)

/**
 * Field-by-field copy in the same order as asDomainObject, so a round trip keeps timestamp, id and
 * cat unchanged.
 */
fun Message.asViewModel(): MessageVM = MessageVM(
    this.timestamp,
    this.id,
    this.cat
)

// Extension method to map Flow<Message> to Flow<MessageVM>
fun Flow<Message>.mapToViewModel(): Flow<MessageVM> = this.map { it.asViewModel() }
