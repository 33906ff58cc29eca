package app.ralrevel.preview

import android.content.Context
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * Google code scanner for QR codes. Failures hand over to [scan]'s onUnavailable callback.
 */
object QrScanner {
    fun scan(
        context: Context,
        onText: (String) -> Unit,
        /** Called when the scanner can't start, fails, or returns no raw value. */
        onUnavailable: () -> Unit,
    ) {
        // Exceptions while creating or starting the scanner go to the catch below. Failures after
        // the scan starts arrive through the failure listener.
        try {
            val scanner = GmsBarcodeScanning.getClient(
                context,
                GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build(),
            )
            scanner.startScan()
                .addOnSuccessListener { code ->
                    val raw = code.rawValue
                    // A code without a raw value is reported like a scanner failure.
                    if (raw != null) onText(raw) else onUnavailable()
                }
                .addOnFailureListener { onUnavailable() }
        } catch (_: Exception) {
            // The scanner could not be started.
            onUnavailable()
        }
    }
}
