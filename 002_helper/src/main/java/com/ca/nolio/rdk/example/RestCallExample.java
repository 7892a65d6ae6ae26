package com.ca.nolio.rdk.example;

import com.ca.nolio.rdk.dto.Authentication;
import com.ca.nolio.rdk.dto.HttpMethod;
import com.ca.nolio.rdk.dto.HttpRDKResponse;
import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.RDKHeader;
import com.ca.nolio.rdk.dto.RestCallAction;
import com.ca.nolio.rdk.model.helper.RestClientHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's example: a GET through RestClientHelper to the URL given on the command line, whose
 * ${Name} placeholders are filled from the "Name=value" input parameters that follow it; prints the
 * status, headers and body of the answer.
 *
 * Usage: RestCallExample <url> ["Name=value" ...]
 */
public final class RestCallExample {

	private RestCallExample() {
	}

	public static void main(final String[] args) throws Exception {
		final List<InputParam> parameters = new ArrayList<InputParam>();
		for (int i = 1; i < args.length; i++) {
			final InputParam parameter = new InputParam();
			parameter.setName(args[i].substring(0, args[i].indexOf('=')));
			parameter.setValue(args[i].substring(args[i].indexOf('=') + 1));
			parameters.add(parameter);
		}
		final RestCallAction action = new RestCallAction();
		action.setRequestURI(args[0]);
		action.setInputParamList(parameters);
		action.setTimeout(10);

		final HttpRDKResponse response = new RestClientHelper().callCustomMethodWithUrlParameters(action, HttpMethod.GET, Authentication.NONE);
		System.out.println("Status: " + response.getStatusCode());
		for (final RDKHeader header : response.getHeaders()) {
			System.out.println(header.getHeader() + ": " + header.getValue());
		}
		System.out.println();
		System.out.println(response.getBody());
	}
}
