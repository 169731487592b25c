package at.melratec.rechenkern

import java.util.UUID

/** Benanntes Netzlabel an einem [endpoint]. */
public data class WBNetLabel(
    public var id: String = UUID.randomUUID().toString(),
    public var name: String,
    public var endpoint: WBEndpoint,
)
