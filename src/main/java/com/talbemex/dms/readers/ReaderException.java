/*
 * Checked reader exception whose message is either given directly or loaded from a string resource
 * via the application context.
 */
package com.talbemex.dms.readers;

import androidx.annotation.StringRes;

import com.talbemex.dms.internal.SdkInitProvider;

public class ReaderException extends Exception {
    public ReaderException(String reason) {
        super(reason);
    }

    public ReaderException(@StringRes int messageId) {
        super(SdkInitProvider.getAppContext().getResources().getString(messageId));
    }
}
