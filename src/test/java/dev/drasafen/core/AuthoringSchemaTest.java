package dev.drasafen.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AuthoringSchemaTest {
    private static JsonElement j(String json) { return JsonParser.parseString(json); }

    /** Returns the violation message, or null when the value passes. */
    private static String check(JsonElement value, String schema) {
        try { AuthoringSchema.check(value, j(schema).getAsJsonObject()); return null; }
        catch (IllegalArgumentException invalid) { return invalid.getMessage().replace("Invalid generated JSON at ", ""); }
    }

    @Test
    void eachKeywordAcceptsAndRejects() {
        String[][] cases = { // value, schema, expected message or "" for a pass
                {"{}", "{type:'object'}", ""}, {"[]", "{type:'object'}", "$: has the wrong type"}, {"{}", "{type:'array'}", "$: has the wrong type"},
                {"'a'", "{type:'string'}", ""}, {"1", "{type:'string'}", "$: has the wrong type"}, {"'true'", "{type:'boolean'}", "$: has the wrong type"},
                {"1.5", "{type:'number'}", ""}, {"'1'", "{type:'number'}", "$: has the wrong type"}, {"0", "{type:'null'}", "$: has the wrong type"},
                {"2.0", "{type:'integer'}", ""}, {"1E+3", "{type:'integer'}", ""}, {"2.5", "{type:'integer'}", "$: has the wrong type"},
                {"'a'", "{type:['null','string']}", ""}, {"1", "{type:['null','string']}", "$: has the wrong type"},
                {"1", "{type:'float'}", "Unsupported authoring schema type"},
                {"{a:[1]}", "{enum:['x',{a:[1]}]}", ""}, {"'y'", "{enum:['x',{a:[1]}]}", "$: is not an allowed value"},
                {"'x'", "{const:'x'}", ""}, {"'X'", "{const:'x'}", "$: must match its constant"},
                {"7", "{anyOf:[{type:'string'},{type:'integer',minimum:5}]}", ""},
                {"3", "{anyOf:[{type:'string'},{type:'integer',minimum:5}]}", "$: does not match an allowed shape"},
                {"1", "{anyOf:[{type:'weird'},{type:'number'}]}", ""}, // an unsupported type only rejects its branch
                {"2", "{allOf:[{minimum:1},{maximum:3}]}", ""}, {"4", "{allOf:[{minimum:1},{maximum:3}]}", "$: exceeds the maximum"},
                {"null", "{required:['a'],minLength:3}", ""}, // without a type, null skips structural checks
                {"{}", "{required:['a']}", "$.a: is required"},
                {"{a:{b:1}}", "{properties:{a:{properties:{b:{type:'string'}}}}}", "$.a.b: has the wrong type"},
                {"{z:1}", "{properties:{a:{}}}", ""}, {"{z:1}", "{additionalProperties:true}", ""},
                {"{a:1,z:1}", "{properties:{a:{}},additionalProperties:false}", "$: has unexpected properties"},
                {"{z:'s'}", "{additionalProperties:{type:'string'}}", ""},
                {"{z:2}", "{additionalProperties:{type:'string'}}", "$: has the wrong type"},
                {"[1,'x']", "{items:{type:'integer'}}", "$[1]: has the wrong type"},
                {"[]", "{minItems:1}", "$: is too short (minItems=1, actual=0)"}, {"[1,2]", "{maxItems:1}", "$: is too long (maxItems=1, actual=2)"},
                {"[{a:1},{a:2}]", "{uniqueItems:true}", ""}, {"[1,1]", "{uniqueItems:false}", ""},
                {"[1,{a:[1]},{a:[1]}]", "{uniqueItems:true}", "$: must contain unique entries"},
                {"'\uD83D\uDE00\uD83D\uDE00'", "{minLength:2,maxLength:2}", ""}, // two code points, four chars
                {"'a'", "{minLength:2}", "$: is too short (minLength=2, actual=1)"}, {"'abc'", "{maxLength:2}", "$: is too long (maxLength=2, actual=3)"},
                {"'xx42yy'", "{pattern:'[0-9]+'}", ""}, {"'x42'", "{pattern:'^[0-9]+$'}", "$: does not match its required format"},
                {"1", "{minimum:1,maximum:1}", ""}, {"0.9999999999999999999", "{minimum:1}", "$: is below the minimum"},
                {"0.10000000000000000001", "{maximum:0.1}", "$: exceeds the maximum"},
                {"1", "{exclusiveMinimum:1}", "$: must exceed the minimum"}, {"5", "{exclusiveMaximum:5}", "$: must be below the maximum"},
                {"1.5", "{exclusiveMinimum:1,exclusiveMaximum:5}", ""},
        };
        for (String[] c : cases)
            assertEquals(c[2].isEmpty() ? null : c[2], check(j(c[0]), c[1]), c[0] + " against " + c[1]);
        assertEquals("$: must be finite", check(new JsonPrimitive(Double.NaN), "{type:'number'}"));
        assertEquals("$: has the wrong type", check(new JsonPrimitive(Double.POSITIVE_INFINITY), "{type:'integer'}"));
    }

    @Test
    void schemaNestingIsLimitedTo64Steps() {
        String schema = "{}";
        for (int i = 0; i < 64; i++) schema = "{allOf:[" + schema + "]}";
        assertNull(check(j("1"), schema));
        assertEquals("$: nesting exceeds the limit", check(j("1"), "{allOf:[" + schema + "]}"));
    }

    @Test
    void diagnosticsReportDeepestViolationsOnceAndCapAtTwelve() {
        JsonObject schema = j("{required:['c'],properties:{a:{type:'string'},b:{type:'integer'},c:{}}}").getAsJsonObject();
        assertEquals("", AuthoringSchema.diagnostics(j("{a:'x',b:1,c:0}"), schema));
        // both children, then the parent's own new message (missing c)
        assertEquals("Invalid generated JSON at $.a: has the wrong type\nInvalid generated JSON at $.b: has the wrong type\n"
                + "Invalid generated JSON at $.c: is required", AuthoringSchema.diagnostics(j("{a:1,b:'y'}"), schema));
        // the parent's message repeats its child's and is not added again
        assertEquals("Invalid generated JSON at $.a: has the wrong type", AuthoringSchema.diagnostics(j("{a:1,b:2,c:0}"), schema));
        String[] lines = AuthoringSchema.diagnostics(j("['x','x','x','x','x','x','x','x','x','x','x','x','x','x','x']"),
                j("{items:{type:'integer'}}").getAsJsonObject()).split("\n");
        assertEquals(12, lines.length);
        assertEquals("Invalid generated JSON at $[11]: has the wrong type", lines[11]);
    }
}
