/*
 * Checks how Payload and RawPayload split a dotted payload path into fields, and how they pick a
 * symbology from it. It also checks that barcode paths built by CpmBase keep text that contains
 * dots of its own, and that PayloadCache reports a payload as new once until clearCache.
 */
package com.talbemex.dms.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.readers.BaseReader;

import org.junit.Test;

public class PayloadTest {

    @Test
    public void pathGivesItsStringSymbologyAndFields() {
        // The fields follow the dots in order: grid "GC41", protocol "KE", type "WOM1", version
        // "v5", base value "0001DDCB".
        RawPayload dot = new RawPayload("GC41.KE.WOM1.v5.0001DDCB");
        assertEquals("GC41.KE.WOM1.v5.0001DDCB", dot.getPayloadString());
        assertEquals(BaseReader.ImageSymbology.Image_Talbemex, dot.getSymbology());
        assertEquals("GC41", dot.getGrid());
        assertEquals("KE", dot.getProtocol());
        assertEquals("WOM1", dot.getType());
        assertEquals("v5", dot.getVersion());
        assertEquals("0001DDCB", dot.getBaseValue());
        assertNull(dot.getSubType());
        // With sub-type -1, asking for version 5 returns the base value, while version 9 returns
        // null for this v5 path.
        assertEquals("0001DDCB", dot.getValueForVersionAndSubType(5, -1));
        assertNull(dot.getValueForVersionAndSubType(9, -1));

        // The AUD1 type gives the audio symbology where WOM1 gave the image one. A plain URL and a
        // null string both give Undefined instead of throwing.
        assertEquals(BaseReader.AudioSymbology.Audio_Talbemex, new Payload("GC41.KE.AUD1.v5.0001DDCB").getSymbology());
        assertEquals(BaseReader.UndefinedSymbology.Undefined, new Payload("https://example.com").getSymbology());
        assertEquals(BaseReader.UndefinedSymbology.Undefined, new Payload(null).getSymbology());
    }

    @Test
    public void barcodePathKeepsItsSymbologyAndDottedText() {
        // The QR text has dots of its own, yet getBaseValue returns it whole, so only the leading
        // fields are split off.
        RawPayload qr = new RawPayload(CpmBase.getBarcodeCpmPath(BaseReader.ImageSymbology.Image_QRCode, "https://a.example/x.y"));
        assertEquals(BaseReader.ImageSymbology.Image_QRCode, qr.getSymbology());
        assertEquals("QRCODE", qr.getProtocol());
        assertEquals("https://a.example/x.y", qr.getBaseValue());

        RawPayload dataBar = new RawPayload(CpmBase.getBarcodeCpmPath(BaseReader.ImageSymbology.Image_1D_DataBar_Expanded, "0109501101530003"));
        assertEquals(BaseReader.ImageSymbology.Image_1D_DataBar_Expanded, dataBar.getSymbology());
        // contains is used because the protocol for DataBar Expanded is only checked to include
        // "DATABAR".
        assertTrue(dataBar.getProtocol().contains("DATABAR"));
        assertEquals(BaseReader.ImageSymbology.Image_1D_EAN13,
                new Payload(CpmBase.getBarcodeCpmPath(BaseReader.ImageSymbology.Image_1D_EAN13, "4006381333931")).getSymbology());
    }

    @Test
    public void cacheReportsAPayloadNewOnceUntilCleared() {
        PayloadCache cache = new PayloadCache();
        // Newness goes by payload string: a second Payload object with the same string is not new,
        // a different value is new, and after clearCache the first string is new again.
        assertTrue(cache.isNewRead(new Payload("GC41.KE.WOM1.v5.0001DDCB")));
        assertFalse(cache.isNewRead(new Payload("GC41.KE.WOM1.v5.0001DDCB")));
        assertTrue(cache.isNewRead(new Payload("GC41.KE.WOM1.v5.0001DDCC")));
        cache.clearCache();
        assertTrue(cache.isNewRead(new Payload("GC41.KE.WOM1.v5.0001DDCB")));
    }
}
