package com.ca.nolio.rdk.dto;

/** The operating system a command line is written for. */
public enum OS {
	WINDOWS, LINUX
}
