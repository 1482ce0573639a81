/*
 * Turns the coach's markdown replies into Compose text in two stages. parseMarkdown walks the
 * lines once and builds a list of MarkdownBlock values. MarkdownText then draws each block and
 * passes its text through inline, which styles bold, italic and code spans within a line. While
 * parsing, plain lines collect in a pending paragraph buffer. That buffer is flushed when a
 * structural block starts, when a blank line appears and when the input ends, so paragraph text
 * always lands before the block that follows it.
 */
package org.bravorix.android.features.aicoach.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * Splits markdown text into blocks: `#` headers, `>` quotes, fenced code, `-`/`*` bullets,
 * `1.` numbered items, and paragraphs made of the remaining consecutive lines.
 */
fun parseMarkdown(text: String): List<MarkdownBlock> {
    val blocks = mutableListOf<MarkdownBlock>()
    val lines = text.lines()
    var i = 0
    val paragraph = mutableListOf<String>()
    // Joins the buffered lines with spaces, so the lines "Ride easy" and "today" become the single
    // paragraph "Ride easy today". It does nothing on an empty buffer, so repeated blank lines
    // never create empty paragraphs.
    fun flush() {
        if (paragraph.isNotEmpty()) blocks += MarkdownBlock.Paragraph(paragraph.joinToString(" "))
        paragraph.clear()
    }
    val bullet = Regex("^\\s*[-*•]\\s+(.*)")
    val numbered = Regex("^\\s*\\d+[.)]\\s+(.*)")
    // Every branch leaves i on the last line it consumed. The single i++ at the bottom of the loop
    // then moves past that line.
    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trim()
        when {
            // Whatever follows the opening fence becomes the block's first field, so "```kotlin"
            // gives "kotlin" and a bare fence gives an empty string.
            trimmed.startsWith("```") -> {
                flush()
                val code = mutableListOf<String>()
                // Skips the opening fence. Code lines are kept untrimmed so their indentation
                // survives. When the inner loop stops, i sits on the closing fence, and the i++ at
                // the bottom skips it. If no closing fence exists, the code block swallows the
                // rest of the text.
                i++
                while (i < lines.size && !lines[i].trim().startsWith("```")) code += lines[i++]
                blocks += MarkdownBlock.CodeBlock(trimmed.removePrefix("```").trim(), code.joinToString("\n"))
            }
            // The level is the count of leading '#' characters, capped at 6. For example, "###
            // Plan" gives level 3 with the text "Plan". No space is needed after the hashes, so
            // "#tag" also becomes a header.
            trimmed.startsWith("#") -> {
                flush()
                val level = trimmed.takeWhile { it == '#' }.length.coerceAtMost(6)
                blocks += MarkdownBlock.Header(level, trimmed.drop(level).trim())
            }
            // Each '>' line becomes its own quote block. Consecutive quote lines are not merged.
            trimmed.startsWith(">") -> {
                flush()
                blocks += MarkdownBlock.Blockquote(trimmed.removePrefix(">").trim())
            }
            // The header and quote checks come first, so those lines never reach this branch. The
            // bullet regex needs whitespace after the marker, which means "**Bold** start" is
            // treated as paragraph text, not as a bullet.
            bullet.matches(line) || numbered.matches(line) -> {
                flush()
                // A line is tested as a bullet first. The regex chosen here is then the only one
                // used for the rest of the run.
                val regex = if (bullet.matches(line)) bullet else numbered
                val items = mutableListOf<String>()
                // Consumes consecutive lines that match the same regex. A bullet followed by a
                // numbered line ends the bullet list and starts a numbered one. The non-null
                // assertion holds because matches() has just succeeded on the same line.
                while (i < lines.size && regex.matches(lines[i])) items += regex.find(lines[i++])!!.groupValues[1]
                // Steps back one line so the shared i++ lands on the first line that did not match
                // instead of skipping it.
                i--
                blocks += if (regex == bullet) MarkdownBlock.BulletList(items) else MarkdownBlock.NumberedList(items)
            }
            // A blank line ends the current paragraph, which is what separates two paragraphs.
            trimmed.isEmpty() -> flush()
            else -> paragraph += trimmed
        }
        i++
    }
    // Flushes any paragraph still pending at the end of the input, because no blank line follows
    // the last line.
    flush()
    return blocks
}

/** `**bold**`, `*italic*` and `` `code` `` inside one line of text. */
private fun inline(text: String): AnnotatedString = buildAnnotatedString {
    // The alternatives are tried in order, so "**a**" matches as bold rather than as italic around
    // "*a*". Lazy quantifiers stop each span at the nearest closing marker.
    val token = Regex("\\*\\*(.+?)\\*\\*|\\*(.+?)\\*|`(.+?)`")
    var last = 0
    token.findAll(text).forEach { m ->
        append(text.substring(last, m.range.first))
        // Groups that took no part in the match come back as empty strings. Every group needs at
        // least one character, so exactly one group is non-empty and it tells which style applies.
        val (bold, italic, code) = m.destructured
        when {
            bold.isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold) }
            italic.isNotEmpty() -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(italic) }
            else -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { append(code) }
        }
        // range.last is inclusive, so adding 1 moves the cursor just past the closing marker.
        last = m.range.last + 1
    }
    // Appends the text after the last match. When nothing matched, this is the whole input,
    // unstyled.
    append(text.substring(last))
}

@Composable
fun MarkdownText(text: String, modifier: Modifier = Modifier) {
    val typography = MaterialTheme.typography
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The text is parsed again on each recomposition. Level 1 headers use titleLarge, level 2
        // use titleMedium and deeper levels use titleSmall. Code blocks skip inline styling, so
        // their asterisks and backticks show as written. Numbered lists are renumbered from 1 by
        // position, so source items "3." and "4." display as "1." and "2.".
        parseMarkdown(text).forEach { block ->
            when (block) {
                is MarkdownBlock.Header -> Text(
                    inline(block.text),
                    style = when (block.level) { 1 -> typography.titleLarge; 2 -> typography.titleMedium; else -> typography.titleSmall },
                    fontWeight = FontWeight.SemiBold,
                )
                is MarkdownBlock.Blockquote -> Text(
                    inline(block.text),
                    modifier = Modifier.padding(start = 8.dp),
                    fontStyle = FontStyle.Italic,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                is MarkdownBlock.CodeBlock -> Text(
                    block.code,
                    modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp)).padding(8.dp),
                    fontFamily = FontFamily.Monospace,
                    style = typography.bodySmall,
                )
                is MarkdownBlock.BulletList -> block.items.forEach { Row { Text("•  "); Text(inline(it)) } }
                is MarkdownBlock.NumberedList -> block.items.forEachIndexed { n, item -> Row { Text("${n + 1}.  "); Text(inline(item)) } }
                is MarkdownBlock.Paragraph -> Text(inline(block.text))
            }
        }
    }
}
