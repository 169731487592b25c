package at.melratec.rechenkern

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer

object WorkbenchJSON {
    val gson: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .registerTypeAdapter(WBEndpoint::class.java, JsonDeserializer { json, _, _ ->
            val object0 = json.asJsonObject
            when {
                // A "pin" key that is not an object falls through to the flat form, which reads
                // "pin" as a string.
                object0.has("pin") && object0["pin"].isJsonObject -> {
                    val pin = object0.getAsJsonObject("pin")
                    WBEndpoint.pin(pin["part"].asString, pin["pin"].asString)
                }
                // Object-form junctions carry their id under "_0".
                object0.has("junction") && object0["junction"].isJsonObject ->
                    WBEndpoint.junction(object0.getAsJsonObject("junction")["_0"].asString)
                object0.has("junction") -> WBEndpoint.junction(object0["junction"].asString)
                else -> WBEndpoint.pin(object0["part"].asString, object0["pin"].asString)
            }
        })
        .create()

    /**
     * Validation runs on every parse, so an invalid document throws instead of being returned.
     */
    fun document(text: String): WorkbenchDocument =
        gson.fromJson(text, WorkbenchDocument::class.java).also { it.validate() }
}
