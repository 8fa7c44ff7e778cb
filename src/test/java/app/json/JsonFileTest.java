package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A JSON store file (favorites.json, boardProfiles.json...) written by JsonOutput, read by JsonReader. */
public class JsonFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void objectSurvivesAWriteAndARead() throws Exception {
        JsonObject thread = new JsonObject();
        thread.putString("title", "板「テスト」 \"q\" a\\b\nline\t</b>\u0001");
        thread.putLong("lastResNo", 1001);
        thread.putBoolean("archived", true);
        JsonArray list = new JsonArray();
        list.addObject(thread);
        list.addString("x");
        JsonObject root = new JsonObject();
        root.putArray("threads", list);
        root.putInt("version", -2);

        String path = new File(tmp.getRoot(), "favorites.json").getPath();
        JsonOutput.writeFile(path, root);
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("板「テスト」 \\\"q\\\" a\\\\b\\nline\\t<\\/b>\\u0001"));

        JsonObject read = JsonReader.readFile(path);
        assertTrue(read.equalsObject(root));
        JsonObject t = read.getArray("threads").getObject(0);
        assertEquals(thread.getString("title", null), t.getString("title", null));
        assertEquals(1001, t.getLong("lastResNo", 0));
        assertEquals(-2, read.getLong("version", 0));
    }

    @Test
    public void numbersEscapesAndBadInput() throws Exception {
        JsonObject o = JsonParser.parse(" {\"a\" : [1.5e1, -3, null, false], \"s\":\"\\u00e9\\/x\"} ").asObject();
        assertTrue(o.getValue("a").asArray().getValue(0) instanceof JsonDoubleValue);
        assertEquals(-3, o.getArray("a").getValue(1).asLong());
        assertEquals("é/x", o.getString("s", null));

        String[] bad = {"{\"a\":1", "[1,2", "{\"a\":trueX}", "{\"a\":\"open}", "{\"a\":-}"};
        for (String s : bad) {
            try {
                JsonParser.parse(s);
                fail(s);
            } catch (JsonParseException expected) {
            }
        }
        File array = tmp.newFile("array.json");
        Files.write(array.toPath(), "[1]".getBytes(StandardCharsets.UTF_8));
        try {
            JsonReader.readFile(array.getPath());
            fail();
        } catch (JsonTypeException expected) {
        }
    }
}
