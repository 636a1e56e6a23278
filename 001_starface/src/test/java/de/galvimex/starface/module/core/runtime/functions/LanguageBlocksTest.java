/*
 * Runs the built-in blocks for strings, regular expressions, math, dates, variables, lists, maps
 * and JSON, one flow per test, with each block feeding the next through named variables. The
 * expected values are worked examples of each block's rules, such as rounding, remainder signs,
 * month arithmetic, interval ends and variable scopes.
 */
package de.galvimex.starface.module.core.runtime.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.module.core.model.VariableType;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The built-in blocks for text, numbers, dates, variables, lists, maps and JSON, called from a
 * module's function.
 */
class LanguageBlocksTest {

	/**
	 * Block group names passed as the first argument of call and then.
	 */
	private static final String STRING = "starface.string";
	private static final String REGEXP = "starface.string.regexp";
	private static final String MATH = "starface.math";
	private static final String DATE = "starface.date";
	private static final String VARIABLES = "starface.variables";
	private static final String LIST = "starface.collection.list";
	private static final String MAP = "starface.collection.map";

	@Test
	void strings() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// The strings inputs are joined in order, giving HelloModule. Upper case gives
			// HELLOMODULE, and Replace changes every L, giving HE11OMODU1E. The text between H and
			// M in HelloModule is ello, the length is 11, and splitting on the comma regex gives
			// three parts.
			flow.call(STRING, "Append2").in("strings", "Hello").in("strings", "Module").out("result", "joined")
					.then(STRING, "UpperCase").ref("text", "joined").out("result", "upper")
					.then(STRING, "Replace").ref("text", "upper").in("replace", "L").in("with", "1").out("result", "replaced")
					.then(STRING, "SubstringBetween").ref("string", "joined").in("open", "H").in("close", "M").out("result", "between")
					.then(STRING, "Length").ref("string", "joined").out("length", "length")
					.then(STRING, "Split").in("string", "a,b,c").in("regexp", ",").out("list", "parts");
			Map<String, Object> out = flow.run();
			assertEquals("HelloModule", out.get("joined"));
			assertEquals("HE11OMODU1E", out.get("replaced"));
			assertEquals("ello", out.get("between"));
			assertEquals(11, ((Number) out.get("length")).intValue());
			assertEquals(List.of("a", "b", "c"), out.get("parts"));
		}
	}

	@Test
	void regularExpressions() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// Match accepts abc123. EvalJavaRegexp's matches is false because the pattern covers
			// only part of a1b2, while submatches lists each find with the whole match first and
			// then its groups. In SimpleMatch, * stands for any run and ? for one character, and
			// the dot is literal, so reportXtxt fails *.txt.
			flow.call(REGEXP, "Match").in("text", "abc123").in("pattern", "[a-z]+\\d+").out("matches", "match")
					.then(REGEXP, "EvalJavaRegexp").in("text", "a1b2").in("javaRegexpPattern", "([a-z])(\\d)")
					.out("matches", "whole").out("submatches", "groups")
					.then(REGEXP, "SimpleMatch").in("text", "report.txt").in("pattern", "*.t?t").out("matches", "simple")
					.then(REGEXP, "SimpleMatch").in("text", "reportXtxt").in("pattern", "*.txt").out("matches", "literalDot");
			Map<String, Object> out = flow.run();
			assertEquals(true, out.get("match"));
			assertEquals(false, out.get("whole"));
			assertEquals(List.of(List.of("a1", "a", "1"), List.of("b2", "b", "2")), out.get("groups"));
			assertEquals(true, out.get("simple"));
			assertEquals(false, out.get("literalDot"));
		}
	}

	@Test
	void math() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// Divide gives 3.5 for 7 and 2, not an integer result. Modulo of -7 and 3 is -1,
			// taking the sign of the dividend. Round lifts 2.5 to 3. Random with range 10 must lie
			// in [0, 10).
			flow.call(MATH, "BinaryMathOperations").in("operand", "Divide").in("a", 7).in("b", 2).out("result", "quotient")
					.then(MATH, "BinaryMathOperations").in("operand", "Modulo").in("a", -7).in("b", 3).out("result", "rest")
					.then(MATH, "UnaryMathOperations").in("operand", "Round").in("a", 2.5).out("result", "rounded")
					.then(MATH, "Constants").in("constant", "PI").out("constantValue", "pi")
					.then(MATH, "Random").in("range", 10).out("result", "random");
			Map<String, Object> out = flow.run();
			assertEquals(3.5, ((Number) out.get("quotient")).doubleValue());
			assertEquals(-1, ((Number) out.get("rest")).doubleValue());
			assertEquals(3, ((Number) out.get("rounded")).doubleValue());
			assertEquals(Math.PI, ((Number) out.get("pi")).doubleValue());
			double random = ((Number) out.get("random")).doubleValue();
			assertTrue(random >= 0 && random < 10, "random " + random);
		}
	}

	@Test
	void dateAndTime() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// Starts at noon on the last day of January. One month later is the 29th, as February
			// of that year has 29 days, which also gives a 29-day duration and 2/29/24 in the
			// short en format. That day is a Thursday, with weekday value 3, and noon lies in
			// 11:00-13:00. The X pattern reads Z as UTC, and 13:45 UTC plus Kathmandu's offset of
			// 5 hours 45 minutes gives 19:30.
			flow.call(DATE, "ParseDateTime").in("text", "2024-01-31 12:00").in("parsePattern", "yyyy-MM-dd HH:mm")
					.in("language", "en").out("dateTime", "start").out("successful", "parsed")
					.then(DATE, "AddToDateTime").ref("dateTime", "start").in("amount", 1).in("unit", "Month").out("resultDateTime", "later")
					.then(DATE, "GetFieldFromDateTime").ref("dateTime", "later").in("unit", "Day").out("value", "day")
					.then(DATE, "GetFieldFromDateTime").ref("dateTime", "later").in("unit", "Day of week").out("value", "weekday")
					.then(DATE, "Duration").ref("startTime", "start").ref("endTime", "later").in("unit", "Days").out("duration", "days")
					.then(DATE, "FormatDateTime").ref("dateTime", "later").in("locale", "en").in("dateFormat", "Short")
					.in("timeFormat", "None").out("formattedDateTime", "text")
					.then(DATE, "MatchDateTimeInterval").ref("dateTimeToTest", "later").in("dateTimeInterval", "Thursday 11:00-13:00")
					.in("language", "en").out("matchesInterval", "inInterval")
					.then(DATE, "ParseDateTime").in("text", "2024-02-29 13:45 Z").in("parsePattern", "yyyy-MM-dd HH:mm X").out("dateTime", "utc")
					.then(DATE, "FormatDateTime").ref("dateTime", "utc").in("timezone", "Asia/Kathmandu").in("locale", "de")
					.in("dateFormat", "None").in("timeFormat", "Short").out("formattedDateTime", "zoned");
			Map<String, Object> out = flow.run();
			assertEquals(true, out.get("parsed"));
			assertEquals(29, ((Number) out.get("day")).intValue());
			assertEquals(3, ((Number) out.get("weekday")).intValue());
			assertEquals(29, ((Number) out.get("days")).intValue());
			assertEquals("2/29/24", out.get("text"));
			assertEquals(true, out.get("inInterval"));
			assertEquals("19:30", out.get("zoned"));
		}
	}

	/**
	 * The last minute of a time span and the last day of a date span count up to their last
	 * millisecond.
	 */
	@Test
	void intervalEndsIncludeTheirLastSecond() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// Half a second before midnight on the span's last day still lies in the time span
			// that ends at minute 23:59.
			flow.call(DATE, "ParseDateTime").in("text", "2024-01-31 23:59:59.500").in("parsePattern", "yyyy-MM-dd HH:mm:ss.SSS")
					.out("dateTime", "late")
					.then(DATE, "MatchDateTimeInterval").ref("dateTimeToTest", "late").in("dateTimeInterval", "1/30/24-1/31/24 22:00-23:59")
					.in("language", "en").out("matchesInterval", "inInterval");
			assertEquals(true, flow.run().get("inInterval"));
		}
	}

	@Test
	void variablesInTheirScopes() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// A variable set in Module scope is not visible in Instance scope, and it is gone
			// after RemoveVariable2. The property name of the File bean gives notes.txt, the value
			// of File.getName.
			flow.param("bean", VariableType.OBJECT)
					.call(VARIABLES, "SetVariableValue2").in("scope", "Module").in("name", "greeting").in("value", "hi")
					.then(VARIABLES, "GetVariableValue2").in("scope", "Module").in("name", "greeting").out("value", "read")
					.then(VARIABLES, "VariableExists2").in("scope", "Instance").in("name", "greeting").out("exists", "inInstance")
					.then(VARIABLES, "RemoveVariable2").in("scope", "Module").in("name", "greeting")
					.then(VARIABLES, "VariableExists2").in("scope", "Module").in("name", "greeting").out("exists", "afterRemove")
					.then(VARIABLES, "GetObjectProperty").ref("javaBean", "bean").in("propertyName", "name").out("propertyValue", "name");
			Map<String, Object> out = flow.run(Map.of("bean", new File("/tmp/notes.txt")));
			assertEquals("hi", out.get("read"));
			assertEquals(false, out.get("inInstance"));
			assertEquals(false, out.get("afterRemove"));
			assertEquals("notes.txt", out.get("name"));
		}
	}

	@Test
	void lists() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// Every block works on the same list object, so the list output shows its final state.
			// b, c, a is sorted to a, b, c, so index 0 is a. Removing c leaves a, b, and reversing
			// gives b, a with size 2.
			flow.call(LIST, "CreateList").out("list", "list")
					.then(LIST, "Add2").ref("list", "list").in("objects", "b").in("objects", "c").in("objects", "a")
					.then(LIST, "Sort").ref("list", "list")
					.then(LIST, "Get").ref("list", "list").in("index", 0).out("element", "first")
					.then(LIST, "Contains").ref("list", "list").in("entry", "b").out("contains", "hasB")
					.then(LIST, "Remove").ref("list", "list").in("entry", "c").out("successful", "removed")
					.then(LIST, "Reverse").ref("list", "list")
					.then(LIST, "Size").ref("list", "list").out("size", "size");
			Map<String, Object> out = flow.run();
			assertEquals(List.of("b", "a"), out.get("list"));
			assertEquals("a", out.get("first"));
			assertEquals(true, out.get("hasB"));
			assertEquals(true, out.get("removed"));
			assertEquals(2, ((Number) out.get("size")).intValue());
		}
	}

	@Test
	void maps() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			// Adding a second value under de replaces Hallo and reports it as previousValue, so
			// ContainsValue Hallo is false. Removing en returns Hello and leaves only the de
			// entry.
			flow.call(MAP, "CreateMap").out("map", "map")
					.then(MAP, "Add").ref("map", "map").in("key", "de").in("value", "Hallo")
					.then(MAP, "Add").ref("map", "map").in("key", "de").in("value", "Guten Tag").out("previousValue", "previous")
					.then(MAP, "Add").ref("map", "map").in("key", "en").in("value", "Hello")
					.then(MAP, "ContainsKey").ref("map", "map").in("key", "en").out("contains", "hasEn")
					.then(MAP, "ContainsValue").ref("map", "map").in("value", "Hallo").out("contains", "hasHallo")
					.then(MAP, "Get").ref("map", "map").in("key", "de").out("value", "de")
					.then(MAP, "Remove").ref("map", "map").in("key", "en").out("value", "removed")
					.then(MAP, "GetKeys").ref("map", "map").out("keys", "keys")
					.then(MAP, "GetValues").ref("map", "map").out("values", "values")
					.then(MAP, "Size").ref("map", "map").out("size", "size");
			Map<String, Object> out = flow.run();
			assertEquals("Hallo", out.get("previous"));
			assertEquals(true, out.get("hasEn"));
			assertEquals(false, out.get("hasHallo"));
			assertEquals("Guten Tag", out.get("de"));
			assertEquals("Hello", out.get("removed"));
			assertEquals(List.of("de"), out.get("keys"));
			assertEquals(List.of("Guten Tag"), out.get("values"));
			assertEquals(1, ((Number) out.get("size")).intValue());
		}
	}

	@Test
	void json() throws Exception {
		try (BlockFlow flow = new BlockFlow()) {
			flow.param("data", VariableType.OBJECT)
					.call("starface.json", "ObjectToJson").ref("objectToConvert", "data").out("jsonString", "json")
					.then("starface.json", "JsonToObject").ref("jsonString", "json").out("parsedObject", "parsed");
			// The map goes to compact JSON and back. The parse must yield Integer 1 and 2 for the
			// equality with List.of(1, 2) to hold.
			Map<String, Object> out = flow.run(Map.of("data", Map.of("numbers", List.of(1, 2))));
			assertEquals("{\"numbers\":[1,2]}", out.get("json"));
			assertEquals(Map.of("numbers", List.of(1, 2)), out.get("parsed"));
		}
	}
}
