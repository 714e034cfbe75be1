/*
 * Stores the whole journal as a single text value; read may return null.
 */
package com.cyritro.live.net

interface JournalStore { fun read(): String?; fun write(text: String) }
