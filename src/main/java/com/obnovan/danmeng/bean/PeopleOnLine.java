/*
 * Holds one public string field, nPeopleOnline, read and written directly with no accessors.
 */
package com.obnovan.danmeng.bean;

public class PeopleOnLine {
    public String nPeopleOnline;
}
