/*
 * Holds one system parameter as three strings: its name, a note and its value. Any number the
 * value carries has to be parsed by whoever reads it.
 */
package com.obnovan.danmeng.bean;

/**
 * 系统参数：name 为参数名
 */
public class SystemPrama {

	private String name;
	private String notes;
	private String value;

	public SystemPrama() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
