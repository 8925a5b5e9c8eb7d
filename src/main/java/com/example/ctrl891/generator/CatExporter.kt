/*
 * Collects every CAT command's fields into a map keyed by command name, encodes it as
 * pretty-printed JSON and writes it out as a TypeScript module for the front end.
 */
package com.example.ctrl891.generator

import com.example.ctrl891.model.CatCommandList
import com.example.ctrl891.model.CatCommandListJson
import java.io.File
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.springframework.stereotype.Service

/**
 * Writes the CAT command list, each entry by name, for the front end.
 */
@Service
class CatExporter {
    private val logger = KotlinLogging.logger {}

    fun createFrontendCommandJson() {
        // Enum entry names are unique, so the map holds exactly one entry per command.
        val commands = CatCommandList.entries.associate {
            it.name to CatCommandListJson(it.code, it.type, it.digits, it.min, it.max, it.map, it.mapInt)
        }
        val json = Json { prettyPrint = true }
            .encodeToString(MapSerializer(String.serializer(), CatCommandListJson.serializer()), commands)
        // The relative path resolves against the process working directory, which the next log
        // line shows.
        val f = File("..\\frontend\\src\\data\\CatCommands.ts")
        logger.info("write cat commands ${f.absolutePath}")
        // A JSON object is a valid TypeScript expression, so putting the header lines before it
        // yields a typed module; writeText replaces any existing file.
        f.writeText("import { CatCommandListJson } from 'src/model/model';\r\nexport const catCommands: Record<string, CatCommandListJson> =\r\n".plus(json))
    }
}
