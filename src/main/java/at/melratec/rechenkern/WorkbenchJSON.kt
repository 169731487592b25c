/*
 * Parses workbench documents with Gson and validates them before returning. A custom deserializer
 * accepts several JSON shapes for an endpoint: a nested pin object, a junction as an object with
 * an "_0" field, a junction as a plain string, or a flat part/pin pair.
 */
package at.melratec.rechenkern

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer

object WorkbenchJSON {
    val gson: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .registerTypeAdapter(WBEndpoint::class.java, JsonDeserializer { json, _, _ ->
            val jsonObject = json.asJsonObject
            when {
                // The object-valued forms are tested before the plain junction string; anything
                // else is read as a flat part/pin.
                jsonObject.has("pin") && jsonObject["pin"].isJsonObject -> {
                    val pin = jsonObject.getAsJsonObject("pin")
                    WBEndpoint.pin(pin["part"].asString, pin["pin"].asString)
                }
                jsonObject.has("junction") && jsonObject["junction"].isJsonObject ->
                    WBEndpoint.junction(jsonObject.getAsJsonObject("junction")["_0"].asString)
                jsonObject.has("junction") -> WBEndpoint.junction(jsonObject["junction"].asString)
                else -> WBEndpoint.pin(jsonObject["part"].asString, jsonObject["pin"].asString)
            }
        })
        .create()

    /**
     * Any failure in validate propagates, so callers only receive documents that passed it.
     */
    fun document(text: String): WorkbenchDocument =
        gson.fromJson(text, WorkbenchDocument::class.java).also { it.validate() }
}
