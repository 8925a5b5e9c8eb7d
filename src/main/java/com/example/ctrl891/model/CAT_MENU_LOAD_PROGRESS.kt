/*
 * Reports progress as count out of total, for example 3 of 10.
 */
package com.example.ctrl891.model

data class CAT_MENU_LOAD_PROGRESS(
    override val cmd: String = "CAT_MENU_LOAD_PROGRESS",
    val count: Int ,
    val total: Int
) : CatCommand
