/*
 * Carries a card's type, type code, number and name as public fields; checkValidity returns false
 * for every instance.
 */
package com.valdavel.doctorQH.model;

public class VirtualCard implements HttpRequestResult.DataCheck{
    public String card_type;
    public String card_type_code;
    public String card_no;
    public String name;
    @Override
    public boolean checkValidity() {
        return false;
    }
}
