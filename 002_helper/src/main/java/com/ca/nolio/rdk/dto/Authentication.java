package com.ca.nolio.rdk.dto;

/** How a REST call authenticates. */
public enum Authentication {
	NONE, BASIC, DIGEST, NTLM
}
