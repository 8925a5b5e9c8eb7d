/*
 * Reads the radio's menu items from data/menu.xml on the classpath into entries. parse turns a
 * radio answer line into an IntValue for the matching item. saveTs writes the items as a
 * TypeScript array for the front end. init must run before parse: until it does, entries is empty
 * and parse gives UnknownCatCmd for every line. saveTs calls init itself while entries is empty.
 */
package com.example.ctrl891.generator

import com.example.ctrl891.controller.NodeListWrapper
import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.IntValue
import com.example.ctrl891.model.KeyValue
import com.example.ctrl891.model.MenuEntry
import com.example.ctrl891.model.NominalEntry
import com.example.ctrl891.model.RangeEntry
import com.example.ctrl891.model.UnknownCatCmd
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.springframework.core.io.ResourceLoader
import org.springframework.stereotype.Service
import org.w3c.dom.Element

/**
 * The radio's menu items, defined in data/menu.xml: NominalEntry with its values, RangeEntry.
 */
@Service
class MenuService(val resourceLoader: ResourceLoader) {
    private val logger = KotlinLogging.logger {}

    /**
     * Replaced as a whole by init, never changed in place.
     */
    var entries: List<MenuEntry> = listOf()

    fun init() {
        val doc = resourceLoader.getResource("classpath:data/menu.xml").inputStream.use {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
        }
        // Only element children of the root count. A "nominal" tag gives a NominalEntry and any
        // other tag gives a RangeEntry. An absent default attribute reads as empty text and
        // becomes null.
        entries = NodeListWrapper(doc.documentElement.childNodes).filterIsInstance<Element>().map { e ->
            val default = e.getAttribute("default").ifEmpty { null }
            if (e.tagName == "nominal") {
                // getElementsByTagName finds every "value" element below this item, at any depth.
                val values = NodeListWrapper(e.getElementsByTagName("value")).map {
                    // A key that is not an integer throws out of init.
                    KeyValue((it as Element).getAttribute("key").toInt(), it.textContent)
                }
                NominalEntry(id = e.getAttribute("id"), name = e.getAttribute("name"), values = values,
                    digits = e.getAttribute("digits").toInt(), default = default)
            } else {
                // min, max and digits must be integers or init throws. An absent step becomes
                // null, and decimal is true only for the exact text "true".
                RangeEntry(id = e.getAttribute("id"), name = e.getAttribute("name"),
                    min = e.getAttribute("min").toInt(), max = e.getAttribute("max").toInt(),
                    unit = e.getAttribute("unit"), decimal = e.getAttribute("decimal") == "true",
                    digits = e.getAttribute("digits").toInt(), default = default,
                    step = e.getAttribute("step").toIntOrNull())
            }
        }
        logger.info("menu entries loaded: ${entries.size}")
    }

    /**
     * A menu answer: the item's id, then its value in the item's digits.
     */
    fun parse(line: String): CatCommand {
        // The first entry in file order whose id starts the line wins, so an id that is a prefix
        // of a later one hides it.
        val entry = entries.firstOrNull { line.startsWith(it.id) } ?: return UnknownCatCmd(value = line)
        // The when needs no else branch, so these two are the only kinds of entry.
        val digits = when (entry) {
            is NominalEntry -> entry.digits
            is RangeEntry -> entry.digits
        }
        // For id "EX01" with 3 digits, "EX01005" gives substring(4, 7), which is "005", so the
        // value is 5. A shorter line throws, and CatService.parse catches that.
        return IntValue(entry.id, line.substring(entry.id.length, entry.id.length + digits).toInt())
    }

    fun saveTs() {
        // With an empty menu.xml this reloads the file on every call.
        if (entries.isEmpty()) init()
        // encodeDefaults also writes properties that still hold their default values.
        val json = Json { prettyPrint = true; encodeDefaults = true }.encodeToString(ListSerializer(MenuEntry.serializer()), entries)
        // Resolved against the working directory, whose parent must hold the frontend folder.
        val f = File("..\\frontend\\src\\data\\Menu.ts")
        logger.info("write menu ${f.absolutePath}")
        f.writeText("import { MenuEntry } from 'src/model/model';\r\nexport const menu: MenuEntry[] =\r\n".plus(json))
    }
}
