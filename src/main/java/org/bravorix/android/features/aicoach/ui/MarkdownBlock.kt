/*
 * Sealed set of block kinds that Markdown text can be split into, so an exhaustive `when` over
 * MarkdownBlock must handle all six cases.
 */
package org.bravorix.android.features.aicoach.ui

sealed class MarkdownBlock {
    data class Header(val level: Int, val text: String) : MarkdownBlock()
    data class Blockquote(val text: String) : MarkdownBlock()
    data class CodeBlock(val language: String, val code: String) : MarkdownBlock()
    data class BulletList(val items: List<String>) : MarkdownBlock()
    data class NumberedList(val items: List<String>) : MarkdownBlock()
    data class Paragraph(val text: String) : MarkdownBlock()
}
