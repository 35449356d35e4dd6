package dev.drasafen.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class IntentFormatRepairTest {
    private static final JsonObject SCHEMA = j("{type:'object',additionalProperties:false,required:['intent','code','steps'],properties:{"
            + "intent:{type:'string',maxLength:10},code:{type:'string'},"
            + "steps:{type:'array',items:{type:'object',required:['intent'],properties:{intent:{type:'string',maxLength:5},n:{}}}}}}");

    private static JsonObject j(String json) { return JsonParser.parseString(json).getAsJsonObject(); }
    private static JsonObject candidate(String code) { return j("{intent:'far too long here',code:" + code + ",steps:[{intent:'ok',n:1},{intent:'toolong',n:2}]}"); }

    @Test
    void acceptsOnlyWhenIntentsAloneAreWrong() {
        assertTrue(IntentFormatRepair.accepts(candidate("'c'"), SCHEMA));
        assertFalse(IntentFormatRepair.accepts(candidate("5"), SCHEMA), "another field is wrong too");
        assertFalse(IntentFormatRepair.accepts(j("{intent:'fine',code:'c',steps:[]}"), SCHEMA), "nothing to repair");
        assertFalse(IntentFormatRepair.accepts(null, SCHEMA));
    }

    @Test
    void asksOnlyForTheFailingIntentsAndMergesTheRepair() {
        JsonObject original = candidate("'c'");
        var repair = new IntentFormatRepair(original, SCHEMA, "low", null);
        assertEquals(j("{type:'json_schema',name:'crafted_program',strict:true,schema:{type:'object',additionalProperties:false,"
                + "properties:{intent:{type:'string',maxLength:10},steps_1_intent:{type:'string',maxLength:5}},required:['intent','steps_1_intent']}}"),
                repair.format());
        assertTrue(repair.instructions().contains("[intent, steps_1_intent]"));
        assertEquals(j("{intent:'short',code:'c',steps:[{intent:'ok',n:1},{intent:'tiny',n:2}]}"), repair.apply(j("{intent:'short',steps_1_intent:'tiny'}")));
        assertEquals(candidate("'c'"), original, "the caller's candidate is untouched");
        assertThrows(IllegalArgumentException.class, () -> repair.apply(j("{intent:'short'}")));
        assertThrows(IllegalArgumentException.class, () -> repair.apply(j("{intent:'short',steps_1_intent:'still long'}")));
        // the merged result is checked against the full schema as well
        var broken = new IntentFormatRepair(candidate("5"), SCHEMA, "low", null);
        assertThrows(IllegalArgumentException.class, () -> broken.apply(j("{intent:'short',steps_1_intent:'tiny'}")));

        JsonObject many = j("{intent:'ok',code:'c',steps:[]}");
        for (int i = 0; i < 10; i++) many.getAsJsonArray("steps").add(j("{intent:'too long'}"));
        JsonObject fields = new IntentFormatRepair(many, SCHEMA, "low", null).format().getAsJsonObject("schema").getAsJsonObject("properties");
        assertEquals(8, fields.size(), "at most eight targets");
        assertTrue(fields.has("steps_7_intent"));
    }
}
