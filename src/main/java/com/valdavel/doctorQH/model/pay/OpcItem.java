/*
 * Describes one recipe by code, name, fee and creating doctor. Its item_list has package access,
 * unlike the public fields.
 */
package com.valdavel.doctorQH.model.pay;

import com.valdavel.doctorQH.model.OutPatientServiceDetail;

import java.util.ArrayList;

public class OpcItem {
    public String recipe_code;
    public String recipe_name;
    public float fee;
    public String create_doctor;
    ArrayList<OutPatientServiceDetail> item_list;
}
