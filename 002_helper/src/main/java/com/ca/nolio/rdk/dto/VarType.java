package com.ca.nolio.rdk.dto;

/** The type of an action parameter. */
public enum VarType {
	String, Integer, Selection, Boolean
}
