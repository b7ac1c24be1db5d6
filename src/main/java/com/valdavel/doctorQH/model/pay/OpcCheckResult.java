/*
 * Groups a patient name, sex, age, an int result, a message and a list of OpcItem entries as plain
 * public fields.
 */
package com.valdavel.doctorQH.model.pay;

import java.util.ArrayList;

public class OpcCheckResult {
    public String patient_name;
    public String sex;
    public String age;
    public int result;
    public String message;
    public ArrayList<OpcItem> data_list;
}
