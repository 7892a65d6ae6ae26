package com.ca.nolio.rdk.dto;

/** The shell that runs a command line. */
public enum Shell {
	DEFAULT_OS
}
