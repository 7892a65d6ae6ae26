/*
 * Tests placeholder substitution in ReplacementsHelper and the value comparison in ErrorHelper
 * against one shared parameter list; param is also used by CommandLineExecutorHelperTest.
 */
package com.ca.nolio.rdk.template.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.Operations;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TemplateHelpersTest {

	public static InputParam param(final String name, final String value) {
		final InputParam param = new InputParam();
		param.setName(name);
		param.setValue(value);
		return param;
	}

	private final List<InputParam> params = Arrays.asList(param("Label Name", "Release 1.2"), param("password", "s3cret"),
			param("Empty", null));

	@Test
	public void replacesByDisplayNameAndKeepsUnknownAndIgnoredPlaceholders() {
		// Names may contain spaces, an unknown name and a name on the ignore list stay as written,
		// and the null value of Empty becomes an empty string.
		assertEquals("-LabelName Release 1.2 -x ${Unknown} -p ${password} -e ",
				ReplacementsHelper.replaceInputParameters("-LabelName ${Label Name} -x ${Unknown} -p ${password} -e ${Empty}", params,
						Collections.singletonList("password")));
	}

	@Test
	public void urlValuesAreEncoded() {
		// With a null ignore list, password is replaced too, and the URL variant encodes the space
		// in the value as %20.
		assertEquals("http://h/labels/Release%201.2?p=s3cret",
				ReplacementsHelper.replaceURLInputParameters("http://h/labels/${Label Name}?p=${password}", params, null));
	}

	@Test
	public void errorConditionEqualsOnlyOnTheSameValue() {
		// The int value is compared with the text "1", and a null value never matches.
		assertTrue(ErrorHelper.testErrorCondition(1, Operations.EQUALS, "1"));
		assertFalse(ErrorHelper.testErrorCondition(0, Operations.EQUALS, "1"));
		assertFalse(ErrorHelper.testErrorCondition(null, Operations.EQUALS, "1"));
	}
}
