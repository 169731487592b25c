/*
 * Builds a two-way lookup between Android and iPhone signatures for a catalog's topics and
 * practice questions. Construction needs the catalog's iPhone table to hold exactly the catalog's
 * topic IDs. It then pairs each topic's revision with its iPhone signature, and each practice
 * question's SHA-256 of revision and digest with its table entry. known, android and iphone read
 * only these maps, and a signature without an entry passes through unchanged.
 */
package at.melratec.pro

/** Übersetzt Signaturen zwischen Android und iPhone in beide Richtungen. */
class IphoneMapping(val catalog: Catalog) {

    private val table: IphoneSignatures =
        requireNotNull(catalog.iphone) { "iPhone-Signaturen fehlen" }

    init {
        // Die iPhone-Tabelle muss genau dieselben Themen wie der Katalog enthalten
        require(table.topics.keys == catalog.topics.map { it.id }.toSet()) {
            "iPhone-Signaturen passen nicht zum Katalog"
        }
    }

    /**
     * getValue cannot fail here, because the init above has already matched the table keys with
     * the topic IDs.
     */
    val signatureOf: Map<String, String> =
        catalog.topics.associate { it.id to table.topics.getValue(it.id) }

    val topicBySignature: Map<String, Topic> =
        catalog.topics.associateBy { signatureOf.getValue(it.id) }

    private val toIphone: Map<String, String>
    private val toAndroid: Map<String, String>

    init {
        // Zusatzfragen: SHA256(Revision des Themas + "/" + Digest der Frage)
        val pairs: List<Pair<String, String>> =
            catalog.topics.map { it.revision to signatureOf.getValue(it.id) } +
                catalog.training.practices.map { q ->
                    val signature = sha256(catalog.byID.getValue(q.topicID).revision + "/" + q.digest)
                    // Entries are keyed "topicID/questionID", and a missing one aborts
                    // construction.
                    signature to requireNotNull(table.practice["${q.topicID}/${q.question.id}"]) {
                        "Zusatzfrage ohne iPhone-Signatur"
                    }
                }
        toIphone = pairs.toMap()
        // If two pairs share an iPhone signature, associate keeps the last one and the size check
        // below fails.
        toAndroid = pairs.associate { (android, iphone) -> iphone to android }
        // Kollidierende Paare dürfen die Kreuztabelle nicht still überschreiben
        require(toIphone.size == pairs.size && toAndroid.size == pairs.size)
    }

    fun known(iphoneSignature: String): Boolean = iphoneSignature in toAndroid

    fun android(question: TrainingQuestion): TrainingQuestion =
        question.copy(signature = toAndroid[question.signature] ?: question.signature)

    fun iphone(question: TrainingQuestion): TrainingQuestion =
        question.copy(signature = toIphone[question.signature] ?: question.signature)
}
