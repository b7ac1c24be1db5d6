/*
 * Plain holder of an order number, an order period, a float fee and an ifc string.
 */
package com.valdavel.doctorQH.model.pay;

public class OpcInfo {
    public String order_number;
    public int order_period;
    public float fee;
    public String ifc;
}
