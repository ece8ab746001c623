/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.talbemex.dms.resolver;

/**
 * A resolver response that cannot be turned into resolved content.
 */
public class ResolvedContentException extends Exception {
    public ResolvedContentException(String message) {
        super(message);
    }
}
