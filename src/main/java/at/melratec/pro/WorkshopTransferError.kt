package at.melratec.pro

/** Import rejection with a user-facing message for each error code. */
class WorkshopTransferError(val code: String, detail: String = "") :
    Exception(when (code) {
        "missingSchema" -> "Die Dokumentversion fehlt oder ist ungültig. Es wurde nichts importiert."
        "unsupportedSchema" -> "Dokumentversion $detail wird noch nicht unterstützt. Es wurde nichts importiert."
        "invalidDocument" -> "Die Schaltung ist nicht gültig: $detail Es wurde nichts importiert."
        "tooLarge" -> "Die Datei ist größer als 8 MiB. Es wurde nichts importiert."
        "unreadable" -> "Diese Datei konnte nicht vollständig gelesen werden. Die Quelle bleibt unverändert."
        "unsupportedField" ->
            "Das zusätzliche Datenfeld „${detail.take(160)}“ wird noch nicht unterstützt. Um Datenverlust zu vermeiden, wurde nichts importiert."
        "inexactNumber" ->
            "Eine Zahl in den Parametern oder Zusatzdaten kann nicht ohne Genauigkeitsverlust übernommen werden. Es wurde nichts importiert."
        "invalidIdentity" -> "Projektkennung oder Revision ist ungültig. Es wurde nichts importiert."
        "hiddenImport" ->
            "Diese Datei enthält ausgeblendete Bauteile und kann derzeit nicht importiert werden. Bereits gespeicherte Schaltungen bleiben verfügbar."
        else -> "Die Datei enthält kein gültiges MelraTec-Dokument. Es wurde nichts importiert."
    })
