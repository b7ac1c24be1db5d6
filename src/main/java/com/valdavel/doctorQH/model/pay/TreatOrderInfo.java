/*
 * Carries an order period, a list of PayModelBean payment options, and two order-number and
 * double-fee pairs numbered 1 and 2. checkValidity returns false for every instance.
 */
package com.valdavel.doctorQH.model.pay;

import com.valdavel.doctorQH.model.HttpRequestResult;

import java.util.ArrayList;

public class TreatOrderInfo implements HttpRequestResult.DataCheck {
    public int order_period;
    public ArrayList<PayModelBean> pay_list;
    public String order_number1;
    public double fee1;
    public String order_number2;
    public double fee2;
    @Override
    public boolean checkValidity() {
        return false;
    }
}
