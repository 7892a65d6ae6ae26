package com.ca.nolio.rdk.template.helper;

import com.ca.nolio.rdk.dto.InputParam;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Replaces ${Name} placeholders, Name being an input parameter's display name, with that
 * parameter's value (no value gives empty text). A placeholder with no parameter, or whose
 * parameter is on the ignore list, stays as it is.
 */
public final class ReplacementsHelper {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

	private ReplacementsHelper() {
	}

	public static String replaceInputParameters(final String text, final List<InputParam> parameters) {
		return replaceInputParameters(text, parameters, null);
	}

	public static String replaceInputParameters(final String text, final List<InputParam> parameters, final List<String> ignoreList) {
		return replaceInputParameters(text, parameters, ignoreList, false);
	}

	/**
	 * @param urlEncode whether each value is URL-encoded (UTF-8, a space as %20)
	 */
	public static String replaceInputParameters(final String text, final List<InputParam> parameters, final List<String> ignoreList,
			final boolean urlEncode) {
		return replace(text, parameters, ignoreList, urlEncode ? ReplacementsHelper::urlEncode : UnaryOperator.identity());
	}

	public static String replaceURLInputParameters(final String url, final List<InputParam> parameters, final List<String> ignoreList) {
		return replaceInputParameters(url, parameters, ignoreList, true);
	}

	/** Replaces as described above, each value written through the given format. */
	static String replace(final String text, final List<InputParam> parameters, final List<String> ignoreList,
			final UnaryOperator<String> format) {
		if (text == null || parameters == null) {
			return text;
		}
		final Matcher matcher = PLACEHOLDER.matcher(text);
		final StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String replacement = matcher.group();
			if (ignoreList == null || !ignoreList.contains(matcher.group(1))) {
				for (final InputParam parameter : parameters) {
					if (matcher.group(1).equals(parameter.getName())) {
						replacement = format.apply(StringUtils.defaultString(parameter.getValue()));
						break;
					}
				}
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	private static String urlEncode(final String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
