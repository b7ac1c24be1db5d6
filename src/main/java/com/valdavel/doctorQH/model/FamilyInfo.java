/*
 * Flat record of one person's identity, contact, age and city fields; checkValidity returns false
 * whatever the fields hold.
 */
package com.valdavel.doctorQH.model;

public class FamilyInfo implements HttpRequestResult.DataCheck
{
    public String identyId; //证件号

    public String name; //姓名

    public String phone; //电话号码

    public String sex; //性别

    public int age; //年龄

    public String createDate; //具体时间

    public String cityName; //城市名称

    public String cityCode; //城市编码

    @Override
    public boolean checkValidity() {
        return false;
    }
}
