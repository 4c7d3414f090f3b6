@file:JvmName("StoreRowsKt")

package se.fennotra.app

import org.json.JSONArray

/** [value] as JSON text, without the brackets of the array around it. */
fun textOf(value: Any?) = JSONArray().put(value).toString().substring(1, JSONArray().put(value).toString().length - 1)
