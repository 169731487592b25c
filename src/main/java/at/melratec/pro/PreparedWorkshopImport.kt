/*
 * Carries a workbench document that is ready to import, along with the schema number and hash of
 * its source; only source schema 1 yields a German migration notice.
 */
package at.melratec.pro

import at.melratec.rechenkern.WorkbenchDocument

data class PreparedWorkshopImport(
    val document: WorkbenchDocument,
    val sourceSchema: Int,
    val sourceHash: String
) {
    val migrationNotice: String?
        get() = if (sourceSchema == 1) {
            "Diese Datei wird von Version 1 auf Version 2 übernommen. Bauteile, Leitungen, Werte und Schaltstellungen bleiben erhalten. " +
                "Die Leitungswege werden aus dem alten Raster übertragen. Version 1 enthält keinen Simulationszustand; Kondensatoren beginnen mit 0 V."
        } else {
            null
        }
}
