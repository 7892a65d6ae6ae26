package com.ca.nolio.rdk.dto;

/** How an error condition compares a value. */
public enum Operations {
	EQUALS
}
