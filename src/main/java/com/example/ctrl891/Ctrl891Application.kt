package com.example.ctrl891

import org.springframework.boot.autoconfigure.SpringBootApplication

/**
 * Component scanning starts from this package, so beans under com.example.ctrl891 and its
 * subpackages are picked up.
 */
@SpringBootApplication
class Ctrl891Application
