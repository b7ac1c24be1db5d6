/*
 * Receives the connection result and incoming chat messages from CdxtMessageHelper.
 */
package com.valdavel.message;

import com.valdavel.doctorQH.model.wz.NormalMessage;

public interface CdxtMessageCallback {
    void onConnect(boolean result);

    void onNormalMessage(NormalMessage normalMessage);

    void onHistoryMessage();
}
