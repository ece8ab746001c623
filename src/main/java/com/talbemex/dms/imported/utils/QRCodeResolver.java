/*
 * Base class whose constructor takes a code string and keeps no state itself.
 */
package com.talbemex.dms.imported.utils;

/**
 * Base of a QR code result; the subclass keeps the code itself.
 */
public class QRCodeResolver {
    public QRCodeResolver(String code) {
    }
}
