package eu.mc.sync.logic.services.command;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The command policy's modes and patterns. */
class CommandPolicyTest {

	@Test
	void whitelistModeAllowsOnlyTheWhitelistCommands() {
		CommandPolicy policy = new CommandPolicy("whitelist", "say");
		assertTrue(policy.allows("whitelist add Steve"));
		assertTrue(policy.allows("/minecraft:whitelist remove Steve"));
		assertTrue(policy.allows("WHITELIST list"));
		assertFalse(policy.allows("whitelist on"));
		assertFalse(policy.allows("whitelist add"));
		assertFalse(policy.allows("say hello"), "commands.allow counts only in allow mode");
		assertEquals("This Minecraft server does not allow 'stop' (commands.mode: whitelist).",
				policy.rejectionReason("/stop"));
	}

	@Test
	void allowModeAddsTheListedPatterns() {
		CommandPolicy policy = new CommandPolicy("allow", "say, kick *, time set day");
		assertTrue(policy.allows("whitelist add Steve"));
		assertTrue(policy.allows("say hello"));
		assertTrue(policy.allows("kick Steve"));
		assertTrue(policy.allows("time set day"));
		assertFalse(policy.allows("time set night"));
		assertFalse(policy.allows("stop"));
		assertTrue(policy.couldAllow("time (set|add|query) <time>"));
		assertFalse(policy.couldAllow("time add <time>"));
	}

	@Test
	void offRefusesAllAndAllAllowsAll() {
		CommandPolicy off = new CommandPolicy("off", "say");
		assertFalse(off.allows("whitelist list"));
		assertFalse(off.couldAllow("whitelist list"));
		assertEquals("This Minecraft server does not accept commands from Discord (commands.mode: off).",
				off.rejectionReason("whitelist list"));
		CommandPolicy all = new CommandPolicy("all", "");
		assertTrue(all.allows("stop"));
		assertTrue(all.allowedPatterns().isEmpty());
		assertEquals("whitelist", new CommandPolicy("unknown", "").getMode());
	}
}
