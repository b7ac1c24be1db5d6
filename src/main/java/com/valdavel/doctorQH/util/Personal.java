/*
 * Backend person record held as public fields, with nothing computed: name, age, contact, city,
 * role, sex and identity values.
 */
package com.valdavel.doctorQH.util;

/**
 * 后台返回人员信息
 */
public class Personal{
    public String name;
    public int age;
    public String phone;
    public String cityCode;
    public String cityName;
    public String role;
    public String sex;
    public String createDate;
    public String use_random_pass;
    public String user_id;
    public String identyId;
}
