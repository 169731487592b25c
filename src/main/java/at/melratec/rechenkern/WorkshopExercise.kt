/*
 * Defines a workbench exercise and how it is bound to a document. validate() builds a throwaway
 * document from the starter template, maps each part label to its kind, and checks every rule
 * against that map by rule kind. instantiate() builds a fresh document, titles it, and stores the
 * exercise id and a role map (part label to part id) under the "exercise" extension. assign()
 * reads that record back through assignment(), checks that the new binding fits the template and
 * the exercise, and writes the updated role map. assign therefore needs a document that
 * instantiate has already prepared.
 */
package at.melratec.rechenkern

data class WorkshopExercise(
    val id: String,
    val title: String,
    val category: String,
    val level: Int,
    val task: String,
    val teachingDraft: Boolean,
    val starter: WBTemplate,
    val rules: List<Rule>
) {
    data class TruthRow(
        val switches: Map<String, Int>,
        val on: Boolean
    )

    data class Rule(
        val id: String,
        val title: String,
        val kind: String,
        val required: Map<String, Int>? = null,
        val role: String? = null,
        val target: String? = null,
        val expected: Double? = null,
        val tolerance: Double? = null,
        val parameter: String? = null,
        val relativeTolerance: Double? = null,
        val unit: String? = null,
        val absolutePolarity: Boolean? = null,
        val minimumPower: Double? = null,
        val maximumPower: Double? = null,
        val truth: List<TruthRow>? = null
    )

    /**
     * Fails with IllegalArgumentException through require, or WBError for an unknown rule kind or
     * an ambiguous parameterValue role. Rule ids must be unique within the exercise.
     */
    fun validate() {
        fun isValidKey(value: String): Boolean =
            Regex("[A-Za-z0-9_-]{1,80}").matches(value)
        require(
            isValidKey(id) &&
                title.length in 1..120 &&
                task.length in 1..4000 &&
                level in 1..5 &&
                rules.size in 1..32 &&
                rules.map { it.id }.toSet().size == rules.size
        )
        val document = starter.instantiate()
        /**
         * Labels become the role names that rules refer to. The `!!` fails on any part without a
         * kind, and if two parts share a label the later one wins.
         */
        val kinds = document.parts.associate { it.label to it.kind!! }
        // Every exercise must contain a short-circuit check.
        require(rules.any { it.kind == "noShort" })
        for (rule in rules) {
            require(
                isValidKey(rule.id) &&
                    rule.title.length in 1..200 &&
                    (rule.role == null || kinds.containsKey(rule.role)) &&
                    (rule.target == null || kinds.containsKey(rule.target))
            )
            val requirementSatisfied = when (rule.kind) {
                "meterInSeries", "meterAcross" -> rule.role != null &&
                    rule.target != null &&
                    rule.role != rule.target &&
                    kinds[rule.role] ==
                    (if (rule.kind == "meterAcross") WBKind.voltmeter else WBKind.ammeter) &&
                    kinds[rule.target]?.pinIDs?.size == 2 &&
                    kinds[rule.target]?.isMeter == false
                "meterReading" -> (kinds[rule.role]?.isMeter == true) &&
                    (rule.expected?.isFinite() == true) &&
                    (rule.tolerance?.isFinite() == true && rule.tolerance >= 0) &&
                    (rule.absolutePolarity != true || rule.expected >= 0)
                "lampTruthTable" -> kinds[rule.role] == WBKind.lamp &&
                    rule.truth?.isNotEmpty() == true &&
                    rule.truth.size in 1..64 &&
                    (rule.minimumPower?.isFinite() == true) &&
                    (rule.maximumPower?.isFinite() == true) &&
                    rule.minimumPower > 0 &&
                    rule.maximumPower >= rule.minimumPower &&
                    rule.truth.first().switches.keys.let { names ->
                        names.size in 1..6 &&
                            rule.truth.size == 1 shl names.size &&
                            rule.truth.map { row ->
                                if (row.switches.keys != names) return@let false
                                // Any failing check leaves the enclosing let with false, skipping
                                // the duplicate check.
                                row.switches.forEach { (id, position) ->
                                    val switchKind = kinds[id]
                                    if (switchKind !in
                                        listOf(
                                            WBKind.switchDevice,
                                            WBKind.pushButton,
                                            WBKind.stopButton,
                                            WBKind.changeover,
                                            WBKind.crossover
                                        )
                                    ) return@let false
                                    // Changeover and crossover positions are 1 or 2, while the
                                    // other switch kinds are 0 or 1.
                                    val range =
                                        if (switchKind == WBKind.changeover ||
                                            switchKind == WBKind.crossover) 1..2 else 0..1
                                    if (position !in range) return@let false
                                }
                                // Rows must describe distinct switch combinations.
                                names.sorted().joinToString(";") { "$it=${row.switches[it]}" }
                            }.toSet().size == rule.truth.size
                    }
                "noShort" -> true
                "parts" -> (rule.required?.isEmpty() == false) &&
                    rule.required.all { (kind, count) ->
                        WorkbenchModelRegistry.kind(kind) != null && count in 1..512
                    }
                "parameterValue" -> {
                    // The role must label exactly one part, or an invalidState error is raised
                    // instead of a plain false.
                    val sourceParts = document.parts.filter { it.label == rule.role }
                    if (sourceParts.size != 1) throw WBError("invalidState")
                    val part = sourceParts.first()
                    val key = rule.parameter
                    // The parameter must have a numeric default in the part's kind, so only
                    // existing numeric parameters can be targeted.
                    val defaultValue = part.kind!!.defaults[key]
                    val numericDefault = defaultValue is Number
                    val expectedFinite = rule.expected?.isFinite() == true
                    val toleranceValid = rule.tolerance?.isFinite() == true &&
                        rule.tolerance >= 0
                    // An absent relative tolerance counts as 0.0 and passes. An absent unit counts
                    // as length 0.
                    val relativeToleranceFinite = (rule.relativeTolerance ?: 0.0).isFinite()
                    val relativeToleranceRange = (rule.relativeTolerance ?: 0.0) in 0.0..1.0
                    val unitCount = rule.unit?.length ?: 0
                    val unitValid = unitCount <= 16
                    numericDefault &&
                        expectedFinite &&
                        toleranceValid &&
                        relativeToleranceFinite &&
                        relativeToleranceRange &&
                        unitValid &&
                        part.parameters.let { parameters ->
                            WorkbenchModelRegistry.validate(
                                part.apply {
                                    // Overlays the expected value on the part's parameters and
                                    // passes the part to the registry check. This part belongs to
                                    // the local throwaway document. The let then yields true.
                                    this.parameters = parameters + (key!! to rule.expected!!)
                                }
                            )
                            true
                        }
                }
                else -> throw WBError("invalidState")
            }
            require(requirementSatisfied)
        }
    }

    /**
     * Each call builds a new document from the starter template. Its role map binds every part
     * label to that document's part id.
     */
    fun instantiate(): WorkbenchDocument {
        val document = starter.instantiate()
        document.title = title
        val roles = document.parts.associate { it.label to it.id }
        val payload = mapOf(
            "id" to id,
            "roles" to roles
        )
        // Adds or replaces only the exercise entry, keeping any other extensions.
        document.extensions = document.extensions +
            (EXTENSION_KEY to payload)
        return document
    }

    /**
     * Rebinds one role to a live part. The role must be a template key, the part must exist with
     * the template's model kind, the stored exercise id must match, and no other role may already
     * hold this part.
     */
    fun assign(
        role: String,
        partID: String,
        document: WorkbenchDocument
    ) {
        val template =
            starter.parts.firstOrNull { it.key == role }
        val live = document.part(partID)
        val contract = assignment(document)
        require(
            template != null &&
                live != null &&
                live.kind ==
                WorkbenchModelRegistry.kind(template.model) &&
                contract?.first == id &&
                contract.second.none {
                    (key, value) ->
                    key != role && value == partID
                }
        )
        // The `!!` cannot fail here because the require above already checked the stored record's
        // id. Any earlier binding for the role is overwritten.
        document.extensions = document.extensions +
            (
                EXTENSION_KEY to mapOf(
                    "id" to id,
                    "roles" to contract!!.second +
                        (role to partID)
                )
                )
    }

    companion object {
        private val EXTENSION_KEY = "exercise"

        /**
         * Returns null when the extension is absent, has no string id, has no roles map, or holds
         * any non-string key or value. Otherwise it returns the id with a copied string map.
         */
        fun assignment(
            document: WorkbenchDocument
        ): Pair<String, Map<String, String>>? {
            val contract =
                document.extensions[EXTENSION_KEY]
                    as? Map<*, *> ?: return null
            val exerciseID =
                contract["id"] as? String
                    ?: return null
            val rolesValue =
                contract["roles"]
                    as? Map<*, *> ?: return null
            if (
                !rolesValue.all {
                    it.key is String &&
                        it.value is String
                }
            ) return null
            return exerciseID to
                rolesValue.entries.associate { (it.key as String) to (it.value as String) }
        }
    }
}
