/*
 * An exception with a code; its message is the detail, else the code.
 */
package se.fennotra.app

class AnkiError(val code: String, val detail: String = "") : Exception(detail.ifEmpty { code })
