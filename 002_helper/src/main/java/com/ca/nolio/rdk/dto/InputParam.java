package com.ca.nolio.rdk.dto;

/** An input parameter; its name is the one that ${name} placeholders use. */
public class InputParam {
	private String name;
	private String variableName;
	private VarType type;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setVariableName(final String variableName) {
		this.variableName = variableName;
	}

	public void setType(final VarType type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}
}
