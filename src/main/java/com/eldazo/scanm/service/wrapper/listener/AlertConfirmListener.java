/*
 * Callbacks a confirm dialog makes when either of its buttons is pressed.
 */
package com.eldazo.scanm.service.wrapper.listener;

/** The two buttons of a confirm dialog. */
public interface AlertConfirmListener {
    void onPositiveButtonClick();

    void onNegativeButtonClick();
}
