package stubs.natives;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the payload parsers of libUtils, called by stubs/native/Utils.c: the GS1 element
 * string of a DataBar (DataBarInfo) and the SGTIN-96 EPC (SgtinInfo), after the public GS1 rules.
 * The simple-product and expanded-fresh layouts are proprietary: Utils.c answers null for them.
 */
public final class Utils {
    private static final Map<String, String> AI = new HashMap<>();
    static {
        String[] table = {"00", "SSCC", "01", "GTIN", "02", "CONTENT", "10", "BATCH/LOT", "11", "PROD DATE",
                "13", "PACK DATE", "15", "BEST BEFORE or BEST BY", "17", "USE BY OR EXPIRY", "21", "SERIAL",
                "30", "VAR. COUNT", "37", "COUNT", "310", "NET WEIGHT (kg)", "320", "NET WEIGHT (lb)",
                "392", "PRICE", "393", "PRICE"};
        for (int i = 0; i < table.length; i += 2) {
            AI.put(table[i], table[i + 1]);
        }
    }
    private static final Pattern ELEMENT = Pattern.compile("\\((\\d{2,4})\\)([^(]*)");
    // SGTIN-96: bits of the company prefix per partition (it has 12 - partition digits)
    private static final int[] PREFIX_BITS = {40, 37, 34, 30, 27, 24, 20};

    /** "(01)09501101530003(10)AB12" or a bare GTIN-14 → {"AI_List":[{"AI","Description","Value"}...]}. */
    public static String databar(String value) throws JSONException {
        Matcher m = ELEMENT.matcher(value.matches("\\d{14}") ? "(01)" + value : value);
        JSONArray list = new JSONArray();
        while (m.find()) {
            String ai = m.group(1);
            String description = AI.get(ai.length() == 4 ? ai.substring(0, 3) : ai);
            list.put(new JSONObject().put("AI", ai).put("Description", description == null ? "" : description)
                    .put("Value", m.group(2)));
        }
        return new JSONObject().put("AI_List", list).toString();
    }

    /** "v9.<24 hex digits>" holding an SGTIN-96 EPC (header 0x30) → its fields, else null. */
    public static String sgtin(String payload) throws JSONException {
        String hex = payload.substring(payload.indexOf('.') + 1);
        if (!hex.matches("(?i)30[0-9a-f]{22}")) {
            return null;
        }
        BigInteger epc = new BigInteger(hex, 16);
        int filter = epc.shiftRight(85).intValue() & 7;
        int partition = epc.shiftRight(82).intValue() & 7;
        if (partition > 6) {
            return null;
        }
        int prefixBits = PREFIX_BITS[partition], prefixDigits = 12 - partition;
        long serial = epc.longValue() & ((1L << 38) - 1);
        long item = epc.shiftRight(38).longValue() & ((1L << (44 - prefixBits)) - 1);
        long prefix = epc.shiftRight(82 - prefixBits).longValue() & ((1L << prefixBits) - 1);
        String company = String.format("%0" + prefixDigits + "d", prefix);
        String itemRef = String.format("%0" + (13 - prefixDigits) + "d", item);
        String gtin13 = itemRef.charAt(0) + company + itemRef.substring(1);
        int sum = 0;
        for (int i = 0; i < 13; i++) {
            sum += (gtin13.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
        }
        return new JSONObject().put("gtin14", gtin13 + (10 - sum % 10) % 10)
                .put("sgtin", "urn:epc:id:sgtin:" + company + "." + itemRef + "." + serial)
                .put("indicatorDigit", itemRef.substring(0, 1)).put("companyPrefix", company)
                .put("itemReference", itemRef.substring(1)).put("serialNumber", Long.toString(serial))
                .put("filterValue", Integer.toString(filter)).toString();
    }
}
