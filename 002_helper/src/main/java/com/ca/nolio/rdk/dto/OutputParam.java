package com.ca.nolio.rdk.dto;

/** An output parameter and the filter that takes it from the command's output. */
public class OutputParam {
	private String name;
	private String variableName;
	private VarType type;
	private FilterType filterType;
	private String filterValue;

	public void setName(final String name) {
		this.name = name;
	}

	public void setVariableName(final String variableName) {
		this.variableName = variableName;
	}

	public void setType(final VarType type) {
		this.type = type;
	}

	public void setFilterType(final FilterType filterType) {
		this.filterType = filterType;
	}

	public void setFilterValue(final String filterValue) {
		this.filterValue = filterValue;
	}
}
