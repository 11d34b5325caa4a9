package eu.mc.sync.logic.services.command;

import com.google.gson.JsonObject;

import eu.mc.sync.neoforge.ModHarness;
import eu.mc.sync.rest.service.CommandCatalogueUploadService;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;
import eu.mc.sync.rest.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The command catalogue reaches the API, filtered by the policy, in pages, and only when it changed. */
class CommandCataloguePublisherTest {

	private static ModHarness mc;

	@BeforeAll
	static void start() throws Exception {
		mc = ModHarness.start("commands.mode=allow", "commands.allow=say");
	}

	@AfterAll
	static void stop() {
		mc.close();
	}

	@Test
	void theAllowedCommandsArePublishedOnceAndAgainAfterARefusedPage() {
		CommandCataloguePublisher publisher = publisher();
		assertTrue(publisher.publish());
		JsonObject page = mc.api.cataloguePages().get(0);
		assertEquals("[\"whitelist (add|remove|list)\",\"say <message>\"]", page.get("commands").toString());
		assertEquals(1, page.get("page").getAsInt());
		assertEquals(1, page.get("pages").getAsInt());
		assertEquals(2, page.get("total").getAsInt());
		assertFalse(publisher.publish(), "an unchanged catalogue is not sent again");
		assertEquals(1, mc.api.cataloguePages().size());

		CommandCataloguePublisher refused = publisher();
		mc.api.failNext("/commands/catalogue", 1, 500);
		assertFalse(refused.publish());
		assertTrue(refused.publish(), "the next refresh sends it all again");
		assertEquals(2, mc.api.cataloguePages().size());
	}

	@Test
	void longCataloguesAreSlicedIntoPages() {
		List<String> commands = new ArrayList<>();
		for (int index = 0; index < 250; index++) {
			commands.add("command" + index);
		}
		assertEquals(3, CommandCataloguePages.pageCount(commands.size()));
		assertEquals(1, CommandCataloguePages.pageCount(0));
		assertEquals("command200", CommandCataloguePages.page(commands, 3).get(0));
		assertEquals(50, CommandCataloguePages.page(commands, 3).size());
		assertTrue(CommandCataloguePages.page(commands, 4).isEmpty());
		String fingerprint = CommandCataloguePages.fingerprint(commands);
		commands.set(100, "reworded");
		assertFalse(fingerprint.equals(CommandCataloguePages.fingerprint(commands)));
	}

	private static CommandCataloguePublisher publisher() {
		return new CommandCataloguePublisher(mc.adapter(), new CommandCatalogueUploadService(mc.adapter(),
				JsonUtils.createGson(), new HttpConnectionService(mc.adapter()), new HttpResponseReader()));
	}
}
