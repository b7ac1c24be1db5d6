/*
 * Holds one branch's address and area strings; toString shows only area, and checkValidity returns
 * false.
 */
package com.valdavel.doctorQH.model;

public class Branch implements HttpRequestResult.DataCheck{

    public String address;
    public String area;
    public String area_code;
    public String intro;
    public String position;

    @Override
    public String toString() {
        return area;
    }

    @Override
    public boolean checkValidity() {
        return false;
    }
}
