/*
 * Holds Param, a mutable name and value pair for a web service call argument, whose toString
 * renders it as name=value.
 */
package com.valdavel.doctorQH.util;

/**
 * WebService调用的参数
 */
public class WebServiceUtil {

    /**
     * 一个命名参数（如 arg0、arg1），值为XML文本
     */
    public static class Param {
        public String name;
        public String value;

        public Param(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            // A null name or value prints as the word null.
            return name + "=" + value;
        }
    }
}
