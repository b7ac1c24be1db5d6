/*
 * Wraps a single pay_info string; checkValidity returns false whatever the string holds.
 */
package com.valdavel.doctorQH.model.pay;

import com.valdavel.doctorQH.model.HttpRequestResult;

public class AliPayInfo implements HttpRequestResult.DataCheck {
    public String pay_info;

    @Override
    public boolean checkValidity() {
        return false;
    }
}
