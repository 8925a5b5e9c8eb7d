/*
 * Runs every generator step in a fixed order: bandplans 1 and 2, then the frontend command JSON,
 * then the menu TypeScript file.
 */
package com.example.ctrl891.generator

import org.springframework.stereotype.Service

@Service
class GeneratorService (val bandplanParserService: BandplanParserService,
                        val catExporter: CatExporter,
                        val menuService: MenuService) {

    fun generate() {
        bandplanParserService.generateIaru(1)
        bandplanParserService.generateIaru(2)
        catExporter.createFrontendCommandJson()
        menuService.saveTs()
    }
}
