/*
 * Describes each lesson as an enum entry with a lookup key, a stage name string, a ticking flag
 * and an ordered scene list built from a space-separated string. The scene list is split once per
 * entry when the enum is initialised. The companion builds a key-to-entry map once, so from() is a
 * single map lookup. staticDiagram is a separate, hard-coded choice of four entries and does not
 * depend on ticking.
 */
package at.melratec.pro.lernbilder

/**
 * sceneList has no val, so it is a constructor parameter only: it is read once to build scenes and
 * is not kept on the entry.
 */
enum class LessonStage(
    val key: String,
    val swiftFile: String,
    val ticking: Boolean,
    sceneList: String,
) {
    /**
     * The first four entries are the only ones for which staticDiagram returns true; all four also
     * have ticking set to false, but the two flags are set independently.
     */
    RL_TRANSIENT("rlTransient", "RLTransientStage", false, "rlCircuit rlRise rlTau rlDecay rlEnergy summary"),
    RECTIFICATION("rectification", "RectifierStage", false, "rectifierInput rectifierHalf rectifierPositive rectifierNegative rectifierCompare summary"),
    SOURCE_LOADING("sourceLoading", "SourceEnergyStage", false, "sourceModel sourceOpen sourceLoad sourceCompare sourceLimits summary"),
    /**
     * swiftFile is not unique: SOURCE_LOADING and ENERGY_EFFICIENCY share one value, as do several
     * other groups below, so only key can tell entries apart.
     */
    ENERGY_EFFICIENCY("energyEfficiency", "SourceEnergyStage", false, "efficiencyBalance efficiencyRatio efficiencyPower efficiencyEnergy efficiencyChain summary"),
    SCHEMATIC_READING("schematicReading", "ReadingQualityStage", false, "path junction crossing namedNets redraw summary"),
    MEASUREMENT_QUALITY("measurementQuality", "ReadingQualityStage", false, "reference resolution deviation relativeError specification summary"),
    KIRCHHOFF_BASICS("kirchhoffBasics", "CircuitLawsStage", false, "kirchhoffTitle kirchhoffNode kirchhoffSigns kirchhoffLoop kirchhoffNetwork summary"),
    RC_WORKED("rcWorked", "CircuitLawsStage", false, "rcWorkedTitle rcWorkedStart rcWorkedTau rcWorkedCharging rcWorkedDischarging summary"),
    DC_MEASUREMENT("dcMeasurement", "MeasurementControlStage", false, "dcMeasurementTitle dcVoltageMeter dcCurrentMeter dcMeterLoading dcOhmmeter summary"),
    CONTACTS("contacts", "MeasurementControlStage", false, "contactsTitle switchAndButton restingContacts relayCoil relaySeparation summary"),
    FAULT_TYPES("faultTypes", "MeasurementControlStage", false, "faultsTitle faultOverload faultShortCircuit faultResidual protectionDevices summary"),
    DC_BASICS("dcBasics", "DCFoundationStage", false, "dcTitle dcUnits dcOpen dcOhm dcExample summary"),
    RESISTOR_NETWORKS("resistorNetworks", "DCFoundationStage", false, "resistorsTitle resistorsSeries resistorsDivider resistorsParallel resistorsEquivalent summary"),
    ENERGY_BASICS("energyBasics", "DCFoundationStage", false, "energyTitle energyPower energyTime energyUnits energyCompare summary"),
    SHOCK_PROTECTION("shockProtection", "ShockProtectionStage", false, "protectionTitle protectionBasic protectionFault protectionAdditional protectionContext summary"),
    /**
     * ticking is set per entry rather than by position: it is true for ATOM through RESONANCE and
     * for FILTER, THREE_PHASE and MOTOR, and false for every other entry.
     */
    ATOM("atom", "AtomStage", true, "wire lattice atom nucleus shells neutral outer free circuit summary"),
    CIRCUIT("circuit", "CircuitStage", true, "loopTitle openSwitch closedSwitch ohm drift summary"),
    /**
     * Scene counts differ per entry, from 6 here in RL_TRANSIENT up to 15 for TRANSFORMER; every
     * list shown ends with the scene name "summary", so scene names repeat across entries.
     */
    TRANSFORMER("transformer", "TransformerStage", true, "trafoTitle highVoltage trafoBuild alternatingField induction turnsRatio currentRatio ironLoss copperLoss shortCircuitVoltage parallelOperation vectorGroup oilCooling buchholzRelay summary"),
    GRID("grid", "GridStage", true, "gridTitle localGrid earthingCode wireColors tnC tnS tnCS tnFault penBreak ttSystem ttFault rcdDevice itSystem gridOperator summary"),
    SOLAR("solar", "SolarStage", true, "pvTitle fusion photonEscape deepSpace atmosphere suburb solarCell dcString inverter selfUse homeBattery feedIn evCharging unplug driveOff summary"),
    AC("ac", "ACStage", true, "acTitle dcVsAc generator phasorSine frequency peakValue rmsValue phaseShift resistorPhase inductorPhase capacitorPhase acPower threePhaseSine oscilloscope nonSinusoidal summary"),
    INDUCTION("induction", "InductionStage", true, "inductionTitle magneticFlux motionInduction inductionLaw lenzRule movingConductor eddyDisc restInduction selfInduction inductanceHenry timeConstant switchOffSpark inductionEverywhere summary"),
    REACTANCE("reactance", "ReactanceStage", true, "reactanceTitle coilDcAc inductiveReactance coilPhase inductivePower capacitorDcAc capacitiveReactance capacitorPhase coilVsCapacitor frequencyResponse realCoil summary"),
    SERIES_PARALLEL("seriesParallel", "SeriesParallelStage", true, "rlcTitle rlcPuzzle rlcAddition rlcVoltageTriangle rlcThreeTriangles rlcSeries rlcOvervoltage rlcParallel rlcAdmittance rlcBallast summary"),
    POWER_COMPENSATION("powerCompensation", "PowerCompensationStage", true, "powerTitle powerResistor powerMotor powerTriangle powerFactor powerLineLoss powerLocalCompensation powerCapacitance powerCompensationDegree powerController summary"),
    RESONANCE("resonance", "ResonanceStage", true, "resonanceTitle resonanceExchange resonanceDamping resonanceFrequency resonanceSeries resonanceOvervoltage resonanceBandwidth resonanceParallel resonanceRadio summary"),
    CHARGE_FIELD("chargeField", "ChargeFieldStage", false, "chargeTransfer chargeSeparation chargeForce electricField negativeCharge electricLines fieldAddition potentialWork uniformField electricQuantities summary"),
    MAGNETISM("magnetism", "MagnetismStage", false, "magnetPoles magnetSplit magnetLines magneticForce wireField solenoidField magneticCore conductorForce motorDirection fluxChange summary"),
    CAPACITOR_BASICS("capacitorBasics", "CapacitorBasicsStage", false, "capacitorPlates capacitanceMeaning capacitorCharge capacitorGeometry capacitorCharging capacitorTau capacitorSteady capacitorDischarging capacitorEnergy capacitorLimits summary"),
    SEMICONDUCTOR("semiconductor", "SemiconductorStage", false, "semiconductorBands electronHole semiconductorDoping pnJunction diodeForward diodeReverse diodeCurve diodeResistor ledOperatingPoint diodeModels summary"),
    FILTER("filter", "FilterStage", true, "filterTitle filterLowPass filterHighPass filterLocus filterCutoff filterResponse filterDecibels filterSquare filterMatching filterCrossover summary"),
    THREE_PHASE("threePhase", "ThreePhaseStage", true, "threePhaseTitle threePhaseGeneration threePhaseStar threePhaseDifference threePhaseBalanced threePhaseNeutral threePhaseDelta threePhaseSwitching threePhasePower threePhaseMissingLine threePhaseConstantPower summary"),
    MOTOR("motor", "MotorStage", true, "motorTitle motorRotatingField motorPolePairs motorCage motorInduction motorSlip motorLoad motorStarting motorDrive motorSynchronous motorCapacitor summary"),
    HARMONICS("harmonics", "HarmonicsStage", false, "harmonicsTitle harmonicsSum harmonicsSpectrum harmonicsBridge harmonicsPulses harmonicsDimmer harmonicsPower harmonicsNeutral harmonicsMitigation harmonicsEMC summary"),
    MEASUREMENT("measurement", "MeasurementStage", false, "measurementTitle measurementScope measurementPhase measurementValues measurementAverage measurementRMS measurementCategories measurementPower measurementTransformer measurementLoading summary"),
    VOLTAGE_DROP("voltageDrop", "VoltageDropStage", false, "voltageDropTitle voltageDropResistance voltageDropSingle voltageDropPhase voltageDropThree voltageDropTarget voltageDropSizing voltageDropHeat voltageDropLoop summary"),
    /**
     * The lone semicolon closes the entry list and is required because the enum declares members
     * after it.
     */
    ;

    /**
     * The split is on single spaces only, so a doubled, leading or trailing space would add an
     * empty string as a scene. For example, RL_TRANSIENT yields rlCircuit, rlRise, rlTau, rlDecay,
     * rlEnergy and summary, in that order.
     */
    val scenes: List<String> = sceneList.split(' ')
    /**
     * This is a getter, so the check runs again on each access; it compares against exactly four
     * entries and is false for all the others.
     */
    val staticDiagram: Boolean get() =
        this == RL_TRANSIENT || this == RECTIFICATION || this == SOURCE_LOADING || this == ENERGY_EFFICIENCY

    companion object {
        /**
         * The map is built once, when the companion is initialised. associateBy keeps the last
         * entry if two share a key. All keys listed above are distinct, so every entry can be
         * found.
         */
        private val byKey = values().associateBy { it.key }
        /**
         * The match is exact and case-sensitive and returns null for an unknown key. For example,
         * "rcWorked" gives RC_WORKED, while "RCWorked" and "" give null.
         */
        fun from(key: String): LessonStage? = byKey[key]
    }
}
