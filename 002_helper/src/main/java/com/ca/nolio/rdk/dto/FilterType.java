package com.ca.nolio.rdk.dto;

/** How an output parameter is taken from the command's output. */
public enum FilterType {
	REGEX
}
