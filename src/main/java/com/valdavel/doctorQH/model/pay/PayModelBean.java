/*
 * Names one payment option by pay_code and pay_name; checkValidity returns false for every
 * instance.
 */
package com.valdavel.doctorQH.model.pay;

import com.valdavel.doctorQH.model.HttpRequestResult;

public class PayModelBean implements HttpRequestResult.DataCheck {
    public String pay_code;
    public String pay_name;

    @Override
    public String toString() {
        // Returns pay_name, so anything that renders this object through toString shows the name,
        // or null if the name is unset.
        return pay_name;
    }

    @Override
    public boolean checkValidity() {
        return false;
    }
}
