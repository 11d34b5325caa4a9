package eu.mc.sync.logic.services.console;

import com.google.gson.JsonObject;

import eu.mc.sync.rest.util.JsonUtils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The console buffer keeps the newest lines up to its bound and counts what it drops. */
class ConsoleBufferTest {

	@Test
	void keepsTheNewestLinesAndCountsTheDroppedOnes() {
		ConsoleBuffer buffer = new ConsoleBuffer();
		for (int index = 0; index < ConsoleBuffer.MAX_LINES + 5; index++) {
			buffer.add(new ConsoleLine(index, "INFO", "line " + index));
		}
		JsonObject batch = JsonUtils.createGson().toJsonTree(buffer.drain()).getAsJsonObject();
		assertEquals(ConsoleBuffer.MAX_LINES, batch.getAsJsonArray("lines").size());
		assertEquals("line 5", batch.getAsJsonArray("lines").get(0).getAsJsonObject().get("text").getAsString());
		assertEquals(5, batch.get("dropped").getAsInt());
		assertTrue(buffer.drain().isEmpty(), "drain empties the buffer");

		buffer.add(new ConsoleLine(0, "INFO", "again"));
		for (int index = 0; index < ConsoleBuffer.MAX_LINES; index++) {
			buffer.add(new ConsoleLine(index, "INFO", "more"));
		}
		buffer.forgetDropped();
		assertEquals(0, JsonUtils.createGson().toJsonTree(buffer.drain()).getAsJsonObject().get("dropped").getAsInt());
	}
}
