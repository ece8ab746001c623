/*
 * Package-private holder that turns a decoded barcode result into its CPM payload path once, at
 * construction, and then serves that path unchanged.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import com.talbemex.dms.imported.CpmBase;

/**
 * The payload path of a decoded barcode; the path maps back to the barcode's symbology.
 */
class PayloadBarcode {
    private final String mCpmPath;

    PayloadBarcode(QRBarResult entry) {
        // Computed once from the result's symbology and code; later changes to the entry do not
        // affect the stored path.
        mCpmPath = CpmBase.getBarcodeCpmPath(entry.getBarcodeSymbology(), entry.getCode());
    }

    String getCpmPath() {
        return mCpmPath;
    }
}
