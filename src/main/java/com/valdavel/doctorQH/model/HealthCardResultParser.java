/*
 * Contract for objects that parse a JSON string and report the outcome as a boolean.
 */
package com.valdavel.doctorQH.model;

public interface HealthCardResultParser
{
    boolean parse(String json);
}
