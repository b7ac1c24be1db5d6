/*
 * Generic result envelope: string header fields such as code and message around a biz_content
 * payload of type T.
 */
package com.valdavel.doctorQH.model;

public class HealthCardResultNew<T>
{

    public String app_id;

    public String method;

    public String timestamp;

    public String enc_type;

    public String digest_type;

    public String version;

    public String digest;

    public String code;

    public String message;

    public T biz_content;
}
