/*
 * A payload, identified by the exact path string it was created with. A CpmBase built from that
 * same string answers the symbology, and the text representation joins the symbology name with the
 * raw path.
 */
package com.talbemex.dms.payload;

import androidx.annotation.NonNull;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.readers.BaseReader;

/**
 * A read (or resolved) payload, identified by its payload path (see {@link CpmBase}).
 */
public class Payload {
    /**
     * Ways to show a payload as text.
     */
    public enum BasicRepresentation {
        Description
    }

    private final String mPayloadString;
    /**
     * Protected, so subclasses can replace the CpmBase that answers getSymbology.
     */
    protected CpmBase mCpm;

    public Payload(String payloadString) {
        mPayloadString = payloadString;
        // Built once from the same string, so the path and the symbology always describe the same
        // input.
        mCpm = new CpmBase(payloadString);
    }

    /**
     * @return the payload path exactly as given.
     */
    public String getPayloadString() {
        return mPayloadString;
    }

    /**
     * @return the symbology of the payload; Undefined when the path has no known type.
     */
    @NonNull
    public BaseReader.Symbology getSymbology() {
        return mCpm.getSymbology();
    }

    public String getRepresentation(BasicRepresentation representation) {
        // The symbology name, one space, then the raw path exactly as given.
        return getSymbology().getName() + " " + mPayloadString;
    }
}
