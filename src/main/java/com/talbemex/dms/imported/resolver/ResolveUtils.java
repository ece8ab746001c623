/*
 * Stateless static helper used when reading resolver responses; its one conversion needs no
 * instance and gives back the same reference it receives, so calling it never changes a path.
 */
package com.talbemex.dms.imported.resolver;

import androidx.annotation.Nullable;

public class ResolveUtils {
    /**
     * Turns the PayloadPath of a resolver response into a CPM path. The resolver answers with the
     * CPM path it was asked for, so the path is kept as it is; null stays null.
     */
    @Nullable
    public static String reformatFromResolve(@Nullable String payloadPath) {
        return payloadPath;
    }
}
