/*
 * Wraps pay_infos, a TN object holding a single tn string; checkValidity returns false for every
 * instance.
 */
package com.valdavel.doctorQH.model.pay;

import com.valdavel.doctorQH.model.HttpRequestResult;

public class UppayInfo implements HttpRequestResult.DataCheck {
    public TN pay_infos;

    @Override
    public boolean checkValidity() {
        return false;
    }

    /**
     * TN is a non-static inner class, so creating it with new requires an enclosing UppayInfo
     * instance.
     */
    public class TN {
        public String tn;
    }
}
