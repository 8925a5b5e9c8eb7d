/*
 * Keeps the latest message for each CAT command in an in-memory map, indexed by the command
 * string. add screens incoming messages and stores only the categories worth keeping. findLatest
 * replays a snapshot of the stored messages as a flow. saveState and loadState write the map to
 * state.json in the working directory and read it back, and loading replaces the current contents.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.CAT_DXCLUSTER
import com.example.ctrl891.model.CAT_GENERIC_ERROR
import com.example.ctrl891.model.CAT_GENERIC_MESSAGE
import com.example.ctrl891.model.Message
import com.example.ctrl891.model.MessageVM
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.springframework.stereotype.Service

@Service
class MessageRepository  {
    private val logger = KotlinLogging.logger {}

    /**
     * Keyed by cat.cmd, so a newer message for the same command overwrites the older one.
     */
    val data: MutableMap<String, Message> = mutableMapOf()

    fun findLatest() : Flow<Message> {

        for ((k,v) in data) {
            logger.debug("send message $k -> ${v.cat}")
        }

        // The values are copied before the flow is built, so collectors see the messages present
        // at call time even if add changes the map later.
        val dataCopy = data.values.toMutableList()

        return flow {
            for (i in dataCopy) {
                emit(i)
            }
        }

    }

    fun findLatest(id: String) : Flow<MessageVM> {

        logger.info("findLatest2 $id")
        return flow {

            data

        }

    }

    fun add(m : Message) {

        val cat = m.cat

        // A message without a cat is logged and dropped.
        if (cat == null) {
            logger.warn("empty cat $m")
        } else {

            if (cat.cmd == "UnknownCatCmd"){
                // ignore
            } else if (cat is CAT_DXCLUSTER && cat.entry != null)  {
                //ignore
            } else if (cat is CAT_GENERIC_MESSAGE || cat is CAT_GENERIC_ERROR) {
                // ignore
            } else {
                // Only commands not matched above reach the map, for example a CAT_DXCLUSTER whose
                // entry is null.
                data[cat.cmd] = m
            }
        }
    }

    fun saveState() {
        val json = Json { prettyPrint = true }
        val serial = json.encodeToString(data)

        val fName = "state.json"
        val file = File(fName)
        logger.info("write state json " + file.absolutePath)
        file.writeText(serial)
    }

    fun loadState() {
        val fName = "state.json"
        val file = File(fName)
        logger.info("read state json " + file.absolutePath)
        val src = file.readText()

        // Decoding happens before clear, so a malformed file throws and leaves the existing data
        // untouched.
        val newData : Map<String, Message> = Json.decodeFromString(src)
        logger.info ("read state json elements" + newData.size)
        this.data.clear()
        newData.forEach { this.data[it.key]= it.value }
    }

    /**
     * Emits 1, 2, 3, each after a one-second delay, taking about three seconds in total.
     */
    fun simple(): Flow<Int> = flow { // flow builder
        for (i in 1..3) {
            delay(1000) // pretend we are doing something useful here
            emit(i) // emit next value
        }
    }

    fun simple2(): Flow<Message> = flow {
        for (i in 1..3) {
            delay(1000) // pretend we are doing something useful here
        }
    }

}
