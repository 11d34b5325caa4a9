/* Stand-in for Minecraft's net.minecraft.commands.CommandSource, used only to build and run MC-Sync here, not shipped. */
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/**
 * Whoever a command answers: the server console, a player, ...
 */
public interface CommandSource {

    /** @param message an answer to show */
    void sendSystemMessage(Component message);

    /** @return whether success messages are shown */
    boolean acceptsSuccess();

    /** @return whether failure messages are shown */
    boolean acceptsFailure();

    /** @return whether operators are told about commands run from here */
    boolean shouldInformAdmins();
}
