package com.example.ctrl891.controller

import org.w3c.dom.Node
import org.w3c.dom.NodeList
import java.util.RandomAccess
import kotlin.collections.AbstractList

/**
 * Helper class to provide a List interface to a NodeList.
 */
internal class NodeListWrapper(private val list: NodeList) : AbstractList<Node>(),
    RandomAccess {
    /**
     * size is read once at construction, while get reads through to the NodeList on each call.
     */
    override val size = list.length
    override fun get(index: Int): Node = list.item(index)
}
