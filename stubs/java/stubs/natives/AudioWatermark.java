package stubs.natives;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the proprietary audio watermark engine libAudioWatermark (the natives of
 * AudioNative): one detector per native instance, which stubs/native/AudioWatermark.c keeps as the
 * handle and whose answers it hands to AudioNative.parseResultString. The mark it finds: in the
 * 16-bit little-endian PCM stream, samples whose values are the ASCII codes of {@link #MARKER}
 * followed by the payload path, ended by any sample outside printable ASCII (e.g. 0). A mark may
 * span buffers; a reset forgets a partly heard one.
 */
public final class AudioWatermark {
    public static final String MARKER = "DMS-AUDIO:";
    private static final int MAX_MARK = 256;

    private final StringBuilder heard = new StringBuilder();

    /** The detections in this buffer as [{"detect":1,"cpm_path":...}], or null when there is none. */
    public String receive(ByteBuffer buffer, int size) throws JSONException {
        ByteBuffer pcm = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        JSONArray found = new JSONArray();
        for (int i = pcm.position(); i + 1 < pcm.position() + size; i += 2) {
            short sample = pcm.getShort(i);
            if (sample >= 0x20 && sample < 0x7f) {
                heard.append((char) sample);
                if (heard.length() > MAX_MARK) {
                    heard.delete(0, heard.length() - MAX_MARK);
                }
                continue;
            }
            int at = heard.indexOf(MARKER);
            if (at >= 0 && heard.length() > at + MARKER.length()) {
                found.put(new JSONObject().put("detect", 1).put("cpm_path", heard.substring(at + MARKER.length())));
            }
            heard.setLength(0);
        }
        return found.length() == 0 ? null : found.toString();
    }

    public void reset() {
        heard.setLength(0);
    }
}
