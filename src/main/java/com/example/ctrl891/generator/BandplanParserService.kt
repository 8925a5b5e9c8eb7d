/*
 * Turns a bundled CSV bandplan resource into a TypeScript module for the frontend, embedding the
 * bands as pretty-printed JSON. Each row is parsed into a start and end value. Rows whose first
 * column starts with ":" open a new IaruBand, and every other row is added as an entry to the band
 * opened most recently.
 */
package com.example.ctrl891.generator

import com.example.ctrl891.model.IaruBand
import com.example.ctrl891.model.IaruEntry
import com.github.doyaaaaaken.kotlincsv.dsl.csvReader
import java.io.File
import kotlin.math.roundToInt
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.io.ResourceLoader
import org.springframework.stereotype.Service

@Service
class BandplanParserService {
    private val logger = KotlinLogging.logger {}

    @Autowired
    private lateinit var resourceLoader: ResourceLoader

    fun generateIaru(nr: Int) {
        val file = resourceLoader.getResource("classpath:data/iaru$nr.txt").file
        val csv = file.readText(charset("UTF-8"))
        val r = csvReader {
            quoteChar = '"'
            delimiter = ','
            escapeChar = '\\'
            skipEmptyLine = true
        }
        val rows = r.readAll(csv)
        for (i in rows) logger.info(" -> $i")

        val bands = mutableListOf<IaruBand>()
        var currentBand: IaruBand? = null

        rows.forEach { row ->
            var name = row[0]
            // A leading ":" marks a band row. The first row must be one, otherwise currentBand is
            // still null and the !! further down throws.
            val separator = name.startsWith(":")
            if (separator)
                name = name.removePrefix(":")
            // Spaces are removed and commas become decimal points, so "1,810 - 1,838" becomes
            // "1.810-1.838".
            name = name.replace(" ", "").replace(",", ".")
            val freq = name.split("-")
            // The split parts are scaled by 1000 and rounded, so "1.810" gives 1810 and "1.838"
            // gives 1838.
            val start = (freq[0].trim().toDouble()*1000).roundToInt()
            val end = (freq[1].trim().toDouble()*1000).roundToInt()
            val remark = row[3]

            if (separator) {
                // separator row
                currentBand = IaruBand(remark, start, end, remark, ArrayList())
                // The band's remark column is used both as its name and as its remark.
                bands.add(currentBand!!)
            }
            else {
                // entry row
                currentBand!!.entries.add(IaruEntry(start, end, row[1], row[2], remark))
            }
        }

        //  create json
        val json = Json { prettyPrint = true }.encodeToString(ListSerializer(IaruBand.serializer()), bands)
        // The relative path resolves against the working directory, so this only lands in the
        // frontend when run from a sibling folder.
        val path = "..\\frontend\\src\\data\\Bandplan_Iaru$nr.ts"
        val f = File(path)
        // The written text is an import line plus an exported const, followed by the JSON, which
        // makes the output a valid TypeScript module.
        logger.info("write cty json ${f.absolutePath}")
        //  write bandplan file
        f.writeText("import { IaruBand } from 'src/model/model';\r\nexport const bands_iaru$nr: IaruBand[] =\r\n".plus(json))
    }

}
