/*
 * Checks the parsers that turn a payload string into structured info. DataBarInfo splits a DataBar
 * element string into one entry per application identifier, and SgtinInfo reads the identifier
 * fields out of a hex value. Each returns null for payloads it does not take.
 */
package com.talbemex.dms.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Payload info from DataBar and SGTIN payloads, through the native stand-in (stubs/native).
 */
@RunWith(RobolectricTestRunner.class)
public class PayloadInfoTest {
    @Test
    public void dataBarElementStringGivesItsElements() {
        // The element string follows "v1." in the path. getFormatted rebuilds it from the parsed
        // list, and each bracketed identifier becomes one entry, so (01) is info.get(0) and (3103)
        // is info.get(1).
        List<DataBarInfo> info = DataBarInfo.getDataBarInfo("BC.DATABAREXPANDED.BAR1.v1.(01)09501101530003(3103)001750");

        assertEquals("(01)09501101530003(3103)001750", DataBarInfo.getFormatted(info));
        assertEquals("GTIN", info.get(0).getAIDescription());
        assertEquals("NET WEIGHT (kg)", info.get(1).getAIDescription());
        // A QR code path gives null even though its text has a bracketed identifier, so the
        // symbology named in the path decides.
        assertNull(DataBarInfo.getDataBarInfo("BC.QRCODE.BAR1.v1.(01)09501101530003"));
    }

    @Test
    public void sgtinPayloadGivesItsFields() {
        SgtinInfo info = SgtinInfo.getSgtinInfo("GC41.KE.WOM1.v9.3074257BF7194E4000001A85");

        // The GTIN-14 "80614141123458" is the indicator digit "8", then the company prefix
        // "0614141", then the item reference "12345", then a final check digit "8".
        assertEquals("80614141123458", info.getGtin14());
        assertEquals("0614141", info.getCompanyPrefix());
        assertEquals("8", info.getIndicatorDigit());
        assertEquals("12345", info.getItemReference());
        assertEquals("6789", info.getSerialNumber());
        assertEquals(3, info.getFilterValue());
        // The result is null for a shorter value and for the same value under v5.
        // SimpleProductInfo also gives null for this v9 value.
        assertNull(SgtinInfo.getSgtinInfo("GC41.KE.WOM1.v9.0001DDCB"));
        assertNull(SgtinInfo.getSgtinInfo("GC41.KE.WOM1.v5.3074257BF7194E4000001A85"));
        assertNull(SimpleProductInfo.getSimpleProductInfo("GC41.KE.WOM1.v9.3074257BF7194E4000001A85"));
    }
}
