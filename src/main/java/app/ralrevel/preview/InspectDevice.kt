package app.ralrevel.preview

import org.json.JSONObject

/** Inspects the pairing payload [qr] through the device link. */
suspend fun inspectDevice(g: PreviewGraph, qr: PairingPayload): JSONObject = g.link.inspect(qr)
