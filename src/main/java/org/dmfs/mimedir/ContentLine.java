package org.dmfs.mimedir;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.util.Base64;
import org.dmfs.mimedir.exceptions.EncodingException;
import org.dmfs.mimedir.exceptions.ParseException;
import org.dmfs.mimedir.exceptions.UnsupportedValueException;
import org.dmfs.text.Flags;
import org.dmfs.text.QuotedPrintable;
import org.dmfs.text.QuotedPrintableException;
import org.dmfs.text.StringUtils;

/**
 * A content line consisting of an optional group, a name, a parameter list and a value.
 */
public class ContentLine
{

	/**
	 * Group 1 is the optional group including its trailing dot and group 2 is the name. For
	 * example, "item1.TEL" gives "item1." and "TEL".
	 */
	private static final Pattern NAME_PATTERN = Pattern
		.compile("([a-zA-Z0-9-]+\\.)?([a-zA-Z0-9-]+)");

	/**
	 * Strict parameter list in which every parameter is ";NAME=value[,value...]" with no
	 * whitespace, ended by the colon. A quoted value may contain ",", ":" and ";". An unquoted one
	 * may contain none of these and no double quote.
	 */
	private static final Pattern PARAMS_PREFIX_PATTERN = Pattern
		.compile("((;([a-zA-Z0-9-]+)(=)(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*)(,(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*))*)*):");

	/**
	 * Relaxed variant anchored at the start. It allows whitespace around names, "=" and the colon,
	 * and makes "=" optional so a bare ";BASE64" still matches. The whitespace after the colon is
	 * consumed, so it never becomes part of the value.
	 */
	private static final Pattern PARAMS_HEADER_PATTERN = Pattern
		.compile("^((;\\s*([a-zA-Z0-9-]+)\\s*(=?)\\s*(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*)(,(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*))*)*)\\s*:\\s*");

	/**
	 * Matches one parameter: group 1 is the name, group 2 the "=", group 3 the raw comma-separated
	 * value list.
	 */
	private static final Pattern PARAM_PATTERN = Pattern
		.compile(";([a-zA-Z0-9-]+)(=)((\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*)(,(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*))*)");

	/**
	 * Like PARAM_PATTERN but group 2 may be empty, which lets parseParameters detect parameters
	 * that have no assignment.
	 */
	private static final Pattern SPACED_PARAM_PATTERN = Pattern
		.compile(";\\s*([a-zA-Z0-9-]+)\\s*(=?)\\s*((\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*)(,(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*))*)\\s*");

	/**
	 * One parameter value followed by an optional comma. The unquoted form may be empty, so "A,,B"
	 * yields an empty entry that is dropped later.
	 */
	private static final Pattern VALUE_PATTERN = Pattern
		.compile("(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\"|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*)(,)?");

	/**
	 * Rejects control characters except tab. Values that fail this are Base64-encoded by setValue.
	 */
	private static final Pattern SAFE_VALUE_PATTERN = Pattern
		.compile("[^\\x00-\\x08\\x0A-\\x1F\\x7F]*");

	/**
	 * Like SAFE_VALUE_PATTERN, but also allows CR and LF, as in a quoted-printable soft line break.
	 */
	private static final Pattern FOLDED_VALUE_PATTERN = Pattern
		.compile("[^\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]*");

	/**
	 * Per-thread cache of matchers, one per pattern.
	 */
	@SuppressWarnings("rawtypes")
	private final static ThreadLocal MATCHER_CACHE = new MatcherCache();

	private final String name;
	private final String group;
	private Map parameters;
	protected String value;
	private final int features;


	/**
	 * Feature bit 1 selects relaxed parsing and bit 2 skips the value character check. For
	 * example, "item1.tel;TYPE=HOME,WORK:+1 555" gives group "item1", name "TEL", {TYPE=[HOME,
	 * WORK]} and value "+1 555".
	 */
	public ContentLine(String dataLine, int features) throws ParseException
	{
		this.features = features;

		Matcher names = cachedMatcher(NAME_PATTERN, dataLine);

		// Only the prefix has to match. A line that does not start with a letter, digit or hyphen
		// throws here.
		if (!names.lookingAt())
		{
			throw new ParseException("name not recognized in \"" + dataLine + "\"");
		}

		String groupPrefix = names.group(1);

		if (!TextUtils.isEmpty(groupPrefix))
		{
			this.group = groupPrefix.substring(0, groupPrefix.length() - 1);
		}
		else
		{
			this.group = "";
		}
		// The name is uppercased, but the group keeps its case.
		this.name = names.group(2).toUpperCase(Locale.ENGLISH);
		// the parameter list starts right after the name
		int pos = names.end();

		parseParams : {
			Matcher params;

			if (Flags.hasFlags(features, 1))
			{
				// skip the ';' of an empty parameter list ";:"
				if (dataLine.substring(pos).startsWith(";:"))
				{
					// Every ';' in the relaxed pattern must be followed by a name, so ";:" would
					// otherwise fail the match below.
					pos += 1;
				}
				params = cachedMatcher(PARAMS_HEADER_PATTERN, dataLine.substring(pos));
			}
			else
			{
				params = cachedMatcher(PARAMS_PREFIX_PATTERN, dataLine.substring(pos));
			}

			if (!params.lookingAt())
			{
				throw new ParseException("illegal characters in parameter list \""
					+ dataLine.substring(pos) + "\"");
			}

			// An empty parameter list leaves parameters null.
			parameters = parseParameters(params.group(1), features);

			// params.end() is relative to the substring, so pos is added back. The value is
			// everything after the colon and may be empty.
			final String value = dataLine.substring(pos + params.end());

			// An empty value always passes. In relaxed mode a value is also accepted if
			// FOLDED_VALUE_PATTERN matches.
			if (!Flags.hasFlags(features, 2)
				&& !cachedMatcher(SAFE_VALUE_PATTERN, value).matches()
				&& !(Flags.hasFlags(features, 1) && cachedMatcher(
					FOLDED_VALUE_PATTERN, value).matches()))
			{
				throw new ParseException("illegal characters in value \"" + value + "\"");
			}

			this.value = value;
		}
	}


	/**
	 * Parses a line in relaxed mode; a line that doesn't parse is an IllegalArgumentException.
	 */
	public static ContentLine fromString(String line)
	{
		try
		{
			return new ContentLine(line, 1);
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}


	/**
	 * Group and name are stored exactly as given, without uppercasing or pattern checks.
	 */
	public ContentLine(String group, String name)
	{
		/*
		 * this ContentLine has neither parameters nor a value
		 */
		this.features = 0;
		this.group = group;
		this.name = name;
		parameters = null;
		value = null;
	}


	/**
	 * Returns null for an empty list, otherwise a map from uppercased name to a set of values.
	 * Repeated names are merged and duplicate values collapse. In relaxed mode ";BASE64" becomes
	 * {""=[BASE64]}.
	 */
	private static Map parseParameters(String params, int features) throws ParseException
	{
		Map result = null;

		if (!TextUtils.isEmpty(params))
		{
			Matcher matcher;
			final boolean relaxedParsing = Flags.hasFlags(features, 1);

			if (relaxedParsing)
			{
				matcher = cachedMatcher(SPACED_PARAM_PATTERN, params);
			}
			else
			{
				matcher = cachedMatcher(PARAM_PATTERN, params);
			}

			// Each pass consumes one parameter, and a match always takes at least ";" plus a name,
			// so the loop ends. The matcher is reset because params is replaced by its remainder.
			while (!TextUtils.isEmpty(params))
			{
				matcher.reset(params);

				// is this a parameter pattern?
				if (!matcher.lookingAt())
				{
					throw new ParseException("illegal parameter list format in \"" + params + "\"");
				}

				final String name = matcher.group(1).toUpperCase(Locale.ENGLISH);
				final String assign = matcher.group(2);
				// Groups must be read before parseParamValues runs, because cached matchers are
				// shared per thread.
				final String values = matcher.group(3);

				if (TextUtils.isEmpty(name))
				{
					throw new ParseException("parameter name missing in \"" + params + "\"");
				}

				if (result == null)
				{
					/*
					 * this is the first parameter, create new Map. Otherwise reuse the current map.
					 */
					result = new HashMap();
				}

				if (TextUtils.isEmpty(assign) && relaxedParsing && TextUtils.isEmpty(values))
				{
					// no assignment, might be an anonymous parameter
					addParameterValue(result, "", name);
				}
				else
				{
					// A value without "=", such as "; TYPE HOME" in relaxed mode, is rejected.
					if (TextUtils.isEmpty(assign))
					{
						throw new ParseException("malformed parameter in \"" + params + "\"");
					}

					// iterate through parameter values
					Set paramValues = parseParamValues(values);
					Set existing = (Set) result.get(name);

					if (existing == null)
					{
						result.put(name, paramValues);
					}
					else
					{
						// add new param values
						existing.addAll(paramValues);
					}
				}
				// next parameter
				params = params.substring(matcher.end());
			}
		}

		return result;
	}


	/**
	 * Get a cached matcher for the given pattern and character sequence.
	 * 
	 * @param pattern
	 *            the pattern from where to get or create the matcher
	 * @param input
	 *            the character sequence to run the matcher on
	 * @return the cached matcher for the pattern
	 */
	private static Matcher cachedMatcher(Pattern pattern, String input)
	{
		// The returned matcher is shared by all callers on this thread. The next call with the
		// same pattern resets it, so its groups must be read before that.
		@SuppressWarnings("unchecked")
		Map matcherCache = (Map) MATCHER_CACHE.get();
		Matcher result = (Matcher) matcherCache.get(pattern);

		if (result == null)
		{
			result = pattern.matcher(input);
			matcherCache.put(pattern, result);
		}
		else
		{
			result.reset(input);
		}

		return result;
	}


	/**
	 * Map and set order is unspecified, so the order of written parameters need not match the
	 * parsed order. This logic is repeated in writeTo, so keep the two in sync.
	 */
	private static void writeParameters(StringBuilder sb, Map parameters, int features)
		throws UnsupportedValueException
	{
		for (String key : (Set<String>) parameters.keySet())
		{
			// The unnamed parameter "" is written only with feature bit 8, as ";" followed by its
			// values. Without bit 8 it throws.
			if (TextUtils.isEmpty(key) && Flags.hasFlags(features, 8))
			{
				if (!hasNoValues((Set) parameters.get(key)))
				{
					// write the values of the unnamed parameter
					sb.append(";");
					writeValues(sb, (Set) parameters.get(key));
				}
			}
			else if (TextUtils.isEmpty(key))
			{
				throw new UnsupportedValueException(
					"Unnamed parameters are not allowed without TOSTRING_WRITE_UNNAMED_PARAMS");
			}
			else
			{
				Set values = (Set) parameters.get(key);
				if (values.size() > 0)
				{
					// With bit 128 all values follow one "KEY=". Otherwise each value gets its own
					// parameter, so TYPE=[HOME, WORK] becomes ";TYPE=HOME;TYPE=WORK".
					if (Flags.hasFlags(features, 128))
					{
						sb.append(";");
						sb.append(key).append("=");
						writeValues(sb, values);
					}
					else
					{
						// output each value as a separate parameter
						for (String v : (Set<String>) values)
						{
							sb.append(";");
							sb.append(key).append("=");
							// Values containing ",", ":" or ";" are quoted, or they would be read
							// back as separators.
							if (v.matches(".*[,:;].*"))
							{
								sb.append("\"").append(v).append("\"");
							}
							else
							{
								sb.append(v);
							}
						}
					}
				}
			}
		}

	}


	/**
	 * Empty values are skipped, the others are separated by ",". Values with ",", ":" or ";" are quoted.
	 */
	private static void writeValues(StringBuilder sb, Set values)
	{
		boolean first = true;
		for (String v : (Set<String>) values)
		{
			if (!TextUtils.isEmpty(v))
			{
				if (!first)
				{
					sb.append(",");
				}
				first = false;
				if (v.matches(".*[,:;].*"))
				{
					sb.append("\"").append(v).append("\"");
				}
				else
				{
					sb.append(v);
				}
			}
		}
	}


	/**
	 * Add a parameter value to the given param Map.
	 * 
	 * @param result
	 *            the parameter map
	 * @param name
	 *            the parameter name
	 * @param value
	 *            the value to add
	 */
	private static void addParameterValue(Map result, String name, String value)
	{
		Set currentValue = (Set) result.get(name);
		if (currentValue == null)
		{
			currentValue = new HashSet();
			result.put(name, currentValue);
		}
		currentValue.add(value);
	}


	/**
	 * Same rules as writeValues but output goes through the FoldingWriter. Keep both in sync.
	 */
	private static void writeFoldedValues(FoldingWriter writer, Set values)
	{
		boolean first = true;
		for (String v : (Set<String>) values)
		{
			if (!TextUtils.isEmpty(v))
			{
				if (!first)
				{
					writer.write(",");
				}
				first = false;
				if (v.matches(".*[,:;].*"))
				{
					writer.write("\"").write(v).write("\"");
				}
				else
				{
					writer.write(v);
				}
			}
		}
	}


	/**
	 * Returns true if none of the given set of strings is non-empty.
	 * 
	 * @param set
	 *            A set of strings.
	 * @return True if the set does not contain one non-empty string.
	 */
	private static boolean hasNoValues(Set set)
	{
		// A null set, an empty set and {""} all count as having no values.
		if (null != set && set.size() != 0)
		{
			for (Object object : set)
			{
				if (!TextUtils.isEmpty(String.class.cast(object)))
				{
					return false;
				}
			}
		}

		return true;
	}


	/**
	 * Splits into 76-character pieces joined by CRLF and a space. For example, 160 characters give
	 * pieces of 76, 76 and 8.
	 */
	public static String foldLine(String line)
	{
		if (line.length() > 76)
		{
			// apply line folding
			List segments = new ArrayList();

			for (int i = 0; i < line.length(); i += 76)
			{
				segments.add(line.substring(i, Math.min(i + 76, line.length())));
			}

			line = StringUtils.join("\r\n ", segments);
		}
		return line;
	}


	/**
	 * parameters stays null until something is stored, so every reader checks for null.
	 */
	private Map getOrCreateParameters()
	{
		Map p = parameters;
		if (p == null)
		{
			p = new HashMap();
			parameters = p;
		}
		return p;
	}


	/**
	 * An empty string gives an empty set. "A,,B" gives {A, B}.
	 */
	private static Set parseParamValues(String values) throws ParseException
	{
		Set result = new HashSet();
		while (!TextUtils.isEmpty(values))
		{
			// iterate through parameter values
			final Matcher matcher = cachedMatcher(VALUE_PATTERN, values);

			if (!matcher.lookingAt())
			{
				throw new ParseException("illegal parameter value in \"" + values + "\"");
			}

			final String parameterValue = matcher.group(1);
			if (!TextUtils.isEmpty(parameterValue))
			{
				result.add(StringUtils.unquote(parameterValue));
			}

			values = values.substring(matcher.end());
		}

		return result;
	}


	/**
	 * Handles the unnamed parameter values. No target parameter is determined for them, so they are not moved anywhere and the unnamed parameter is just
	 * removed.
	 */
	public final void moveUnnamedParameters()
	{
		if (parameters != null && Flags.hasFlags(features, 1))
		{
			Set unnamed = parameters == null ? null : (Set) parameters.get("".toUpperCase());
			if (unnamed != null)
			{
				for (String v : (Set<String>) unnamed)
				{
					if (!TextUtils.isEmpty(null))
					{
						addParameterValue(parameters, ((String) null).toUpperCase(), v);
					}
				}
			}
			parameters.remove("");
		}
	}


	/**
	 * Remove a parameter by name. Will do nothing if the parameter is not present.
	 * 
	 * @param name
	 *            The name of the parameter to remove.
	 * @throws UnsupportedValueException
	 *             if the parameter is protected
	 */
	public final void removeParameter(String name) throws UnsupportedValueException
	{
		// When there are no parameters this returns quietly, even for ENCODING. ENCODING is
		// reserved for setValue and normalizeEncoding because it describes how value is stored.
		if (parameters != null)
		{
			if ("ENCODING".equalsIgnoreCase(name))
			{
				throw new UnsupportedValueException(
					"illegal modification attempt of protected parameter: \"" + name + "\"");
			}
			parameters.remove(name.toUpperCase());
		}
	}


	/**
	 * Set a parameter name and value. Replaces any existing parameter with the given name.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @param value
	 *            The value of the parameter.
	 * @throws UnsupportedValueException
	 *             if the parameter is protected
	 */
	public final void setParameter(String name, String value) throws UnsupportedValueException
	{
		if ("ENCODING".equalsIgnoreCase(name))
		{
			throw new UnsupportedValueException(
				"illegal modification attempt of protected parameter: \"" + name + "\"");
		}

		Set values = new HashSet();
		values.add(value);
		getOrCreateParameters().put(name.toUpperCase(), values);
	}


	public final void writeTo(FoldingWriter writer)
	{
		try
		{
			// With feature bit 4 the encoding is normalized first, which changes this line's value
			// and parameters.
			if (Flags.hasFlags(features, 4))
			{
				normalizeEncoding();
			}

			if (!TextUtils.isEmpty(group))
			{
				writer.write(group).write(".");
			}
			writer.write(name);
			if (parameters != null)
			{
				// write parameters to content line
				Map params = parameters;

				for (String key : (Set<String>) params.keySet())
				{
					if (TextUtils.isEmpty(key) && Flags.hasFlags(features, 8))
					{
						if (!hasNoValues((Set) params.get(key)))
						{
							// write the values of the unnamed parameter
							writer.write(";");
							writeFoldedValues(writer, (Set) params.get(key));
						}
					}
					else if (TextUtils.isEmpty(key))
					{
						throw new UnsupportedValueException(
							"Unnamed parameters are not allowed without TOSTRING_WRITE_UNNAMED_PARAMS");
					}
					else
					{
						Set values = (Set) params.get(key);
						if (values != null && values.size() > 0)
						{
							if (Flags.hasFlags(features, 128))
							{
								writer.write(";");
								writer.write(key).write("=");
								writeFoldedValues(writer, values);
							}
							else
							{
								// output each value as a separate parameter
								for (String v : (Set<String>) values)
								{
									writer.write(";");
									writer.write(key).write("=");
									if (v.matches(".*[,:;].*"))
									{
										writer.write("\"").write(v).write("\"");
									}
									else
									{
										writer.write(v);
									}
								}
							}
						}
					}
				}
			}
			writer.write(":");

			if (hasParameter("ENCODING"))
			{
				// After the colon the column is non-zero, so an encoded non-empty value starts on
				// a folded continuation line.
				writer.setNeedsFold();
			}

			writer.writeLine(value);
		}
		catch (final UnsupportedValueException e)
		{
			// TODO abort writing process
			e.printStackTrace();
		}
		catch (final EncodingException e)
		{
			// TODO abort writing process
			e.printStackTrace();
		}
		catch (final QuotedPrintableException e)
		{
			// TODO abort writing process
			e.printStackTrace();
		}
	}


	/**
	 * @return the name
	 */
	public final String getName()
	{
		return name;
	}


	/**
	 * Return a value of a given parameter. If the parameter is not set, null is returned.
	 * 
	 * @param parameter
	 *            the parameter to retrieve
	 * @return the requested parameter value
	 */
	public final String getParameter(String parameter)
	{
		// Tries the exact name, then the uppercased one. With several values, any one of them may
		// be returned.
		Map params = parameters;

		if (params != null)
		{
			Set values = (Set) params.get(parameter);

			if (values == null)
			{
				// try with uppercase version
				values = (Set) params.get(parameter.toUpperCase());
			}

			if (values != null)
			{
				for (String v : (Set<String>) values)
				{
					return v;
				}
			}
		}

		return null;
	}


	/**
	 * Determine if a given parameter contains the given value.
	 * 
	 * @param paramName
	 *            the name of the parameter to check
	 * @param paramValue
	 *            the value to check
	 * @return true if the given parameter contains the given value, false otherwise
	 */
	public final boolean hasParameterValue(String paramName, String paramValue)
	{
		Map params = parameters;
		if (params != null)
		{
			// The name is looked up exactly, then uppercased. Values are compared ignoring case.
			Set values = (Set) params.get(paramName);
			if (values == null)
			{
				// try again with uppercase parameter name
				values = (Set) params.get(paramName.toUpperCase());
			}
			if (values != null)
			{
				for (String name : (Set<String>) values)
				{
					if (name.equalsIgnoreCase(paramValue))
					{
						return true;
					}
				}
			}
		}
		return false;
	}


	public final String getValue()
	{

		// TODO: un-encode on demand?
		return value;
	}


	public final boolean hasParameter(String paramType)
	{
		// True even when the parameter's value set is empty.
		return parameters != null && (parameters.containsKey(paramType) || parameters.containsKey(paramType.toUpperCase()));
	}


	/**
	 * Set the value of this property. This will implicitly also update the ENCODING parameter as appropriate.
	 */
	public final void setValue(String value)
	{
		// A value that passes the check is stored unchanged, and any ENCODING parameter is
		// dropped.
		if (cachedMatcher(SAFE_VALUE_PATTERN, value).matches())
		{
			this.value = value;
			if (parameters != null)
			{
				parameters.remove("ENCODING"); // purge ENCODING parameter if present
			}
		}
		else
		{
			// we have unclean characters in the input, therefore we encode as base 64
			this.value = Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);

			// add ENCODING parameter
			Set encoding = new HashSet();
			encoding
				.add(Flags.hasFlags(features, 64) ? "BASE64" : "B");
			getOrCreateParameters().put("ENCODING", encoding);
		}
	}


	/**
	 * Checks the encoding of this property and encodes or decodes the value as appropriate.
	 * 
	 * @return true if the value has been changed, false if not.
	 * @throws EncodingException
	 * @throws QuotedPrintableException
	 */
	public final boolean normalizeEncoding() throws QuotedPrintableException, EncodingException
	{
		// Each branch is reached only after a successful lookup, so parameters is non-null inside
		// them. QUOTED-PRINTABLE is tested first and is decoded and re-stored through setValue.
		if (hasParameterValue("ENCODING", "QUOTED-PRINTABLE"))
		{
			// decode QUOTED-PRINTABLE, setValue encodes as Base 64 if necessary
			setValue(getDecodedValue());
			return true;
		}
		else if (hasParameterValue("ENCODING", "8BIT"))
		{
			// --> just strip the 8BIT parameter since it doesn't change any content
			parameters.remove("ENCODING");
			return true;
		}
		else if (hasParameterValue("ENCODING", "7BIT"))
		{
			// --> just strip the 7BIT parameter since it doesn't change any content
			parameters.remove("ENCODING");
			return true;
		}
		else if (hasParameterValue("ENCODING", "BASE64")
			|| hasParameterValue("ENCODING", "B")
			|| hasParameterValue("", "BASE64")
			|| hasParameter("BASE64"))
		{
			// remove any whitespace from the Base 64 value
			if (value.indexOf(" ") >= 0)
			{
				value = value.replaceAll("\\s+", "");
			}

			// strip the unnamed BASE64 parameter
			if (parameters.containsKey(""))
			{
				Set unnamed = (Set) parameters.get("");
				if (unnamed != null)
				{
					unnamed.remove("BASE64");
				}
			}

			// strip the BASE64 parameter
			parameters.remove("BASE64");

			// store sane
			Set encoding = new HashSet();
			encoding
				.add(Flags.hasFlags(features, 64) ? "BASE64" : "B");
			parameters.put("ENCODING", encoding);
			return true;
		}
		else
		{
			// encoding is apparently sane, nothing to do
			return false;
		}
	}


	/**
	 * Return decoded value
	 * 
	 * @throws EncodingException
	 * @throws QuotedPrintableException
	 */
	public final String getDecodedValue() throws QuotedPrintableException, EncodingException
	{
		String encoding = getParameter("ENCODING");
		String value = this.value;
		int features = this.features;
		byte[] decoded;

		// In relaxed mode ENCODING=8BIT is treated as if there were no encoding. Any encoding that
		// is not handled throws EncodingException.
		if (!TextUtils.isEmpty(encoding)
			&& !(Flags.hasFlags(features, 1) && "8BIT"
				.equalsIgnoreCase(encoding)))
		{
			// a B or BASE64 parameter means Base64, QUOTED-PRINTABLE is accepted in compatible mode
			if ("B".equalsIgnoreCase(encoding) || "BASE64".equalsIgnoreCase(encoding))
			{
				int length = value.length();

				if (length > 1 && value.charAt(length - 1) == '=' && value.charAt(length - 2) == '=')
				{
					// padding with "=="
					decoded = Base64.decode(value.substring(0, length - 2), Base64.DEFAULT);
				}
				else if (length > 0 && value.charAt(length - 1) == '=')
				{
					// padding with "="
					decoded = Base64.decode(value.substring(0, length - 1), Base64.DEFAULT);
				}
				else
				{
					// no padding is unusual, but might occur
					decoded = Base64.decode(value, Base64.DEFAULT);
				}
			}
			else if (Flags.hasFlags(features, 1)
				&& "QUOTED-PRINTABLE".equalsIgnoreCase(encoding))
			{
				decoded = QuotedPrintable.decode(value);
			}
			else
			{
				throw new EncodingException(encoding);
			}

		}
		else
		{
			// without encoding parameter the value is taken "as is"
			decoded = value.getBytes();
		}

		// Bytes are decoded with the platform default charset. Each CRLF becomes the two
		// characters backslash and "n".
		return new String(decoded).replace("\r\n", "\\n");
	}


	/**
	 * Return this content line as a String. If enabled by the features, the value encoding is normalized first.
	 */
	@Override
	public String toString()
	{
		try
		{
			// With feature bit 4 this normalizes the encoding and changes this line.
			// a line made from a group and name alone has no value yet
			StringBuilder buffer = new StringBuilder((value == null ? 0 : value.length()) + 40);

			if (Flags.hasFlags(features, 4))
			{
				normalizeEncoding();
			}

			if (!TextUtils.isEmpty(group))
			{
				buffer.append(group).append(".");
			}

			buffer.append(name);

			if (parameters != null)
			{
				writeParameters(buffer, parameters, features);

			}

			buffer.append(":").append(value == null ? "" : value);
			return buffer.toString();
		}
		catch (final UnsupportedValueException e)
		{
			// TODO abort writing process
			e.printStackTrace();
		}
		catch (final EncodingException e)
		{
			// TODO abort writing process
			e.printStackTrace();
		}
		catch (final QuotedPrintableException e)
		{
			// TODO abort writing process
			e.printStackTrace();
		}
		// Reached only after an exception has been caught and printed.
		return "";
	}

}
