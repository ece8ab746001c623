package com.talbemex.dms.payload;

import androidx.annotation.Nullable;

/**
 * Defines the values found in a payload.
 * <p>
 * The RawPayload class is primarily intended as a supporting class to be used by
 * other code for creating manageable, topic-specific objects. In some cases the
 * Payload class is not necessary or appropriate, especially in the case of the
 * BarcodeReader, where a payload can be anything from a simple text string to a
 * URL.
 */
public class RawPayload extends Payload {


    public RawPayload(String payload) {
        super(payload);
    }

    // Creates a raw payload from the payload string of an existing payload.
    public RawPayload(Payload payload) {
        // Only the payload string is taken over; the super constructor parses it again, so no
        // other state of the source Payload carries across.
        super(payload.getPayloadString());
    }

    /**
     * Gets the RTB payload without the version and grid values.
     * @return A string containing the payload, without version or grid.
     */
    @SuppressWarnings("unused")
    public String getBaseValue() {
        return mCpm.getValue();
    }

    /**
     * Returns the grid value present in the payload.
     * @return grid value
     */
    public String getGrid(){
        return mCpm.getGrid();
    }

    /**
     * Returns the protocol for this payload.
     */
    public String getProtocol() {
        return mCpm.getProtocol();
    }

    /**
     * Gets the RTB type stored in the payload as a string.
     * @return A string containing the type value.
     */
    @SuppressWarnings("unused")
    public String getType() {
        return mCpm.getTypeString();
    }

    /**
     * Return the payload value for the requested version and subType. Can be NULL.
     * @param version   - Version Int.
     * @param subType   - SubType Int.
     * @return  String or NULL.
     */
    @Nullable
    @SuppressWarnings("unused")
    public String getValueForVersionAndSubType(int version,
                                               int subType) {
        return mCpm.getValueForVersionAndSubtype(version, subType);
    }

    /**
     * Gets the version of the payload as a string.
     * @return A string containing the version of the payload.
     */
    public String getVersion() {
        return mCpm.getVersion();
    }

    /**
     * Gets the Sub Type of the payload as a string.
     * @return A string containing the sub type of the payload, or null if it is undefined (-1).
     */
    @SuppressWarnings("unused")
    public String getSubType() {
        int subType = mCpm.getSubType();
        // -1 marks an undefined sub type and is reported as null rather than "-1". Any other
        // value, including 0, comes back as its decimal string.
        return ( subType == -1 ) ? null: Integer.toString(subType);
    }
}
