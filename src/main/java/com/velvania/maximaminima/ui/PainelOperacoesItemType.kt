/*
 * Maps a lazy-list index to contentType of that item, which must be non-null.
 */
package com.velvania.maximaminima.ui

internal class PainelOperacoesItemType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index]!!)
}
