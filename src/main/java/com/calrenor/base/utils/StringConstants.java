/*
 * Holds the separator used to join and split the fields of locally stored records.
 */
package com.calrenor.base.utils;

public class StringConstants {
    // 本地记录的字段分隔符，不含正则特殊字符，可直接用于 String.split
    public static final String SEPARATOR = "#@#";
}
