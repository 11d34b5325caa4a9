package eu.mc.sync.logic.services.status;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

/**
 * The server status the {@code mcsync:status} inquiry answers with, as {@code key=value} lines like the other inquiry
 * answers.
 */
public final class ServerReport {

    private ServerReport() {
    }

    /** @return a builder for the status answer */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @param icon the server's icon file
     * @return the file's bytes in Base64, or an empty string when there is no readable file
     */
    public static String iconFromFile(File icon) {
        if (icon == null || !icon.isFile()) {
            return "";
        }
        try {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(icon.toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    /** Collects the parts of the status answer. */
    public static final class Builder {

        private final StringBuilder answer = new StringBuilder();

        private Builder() {
        }

        /** @param motd the message of the day */
        public Builder motd(String motd) {
            return line("motd", motd);
        }

        /** @param version the game version */
        public Builder version(String version) {
            return line("version", version);
        }

        /** @param players the number of players online */
        public Builder players(int players) {
            return line("players", String.valueOf(players));
        }

        /** @param maxPlayers the number of players the server takes */
        public Builder maxPlayers(int maxPlayers) {
            return line("maxPlayers", String.valueOf(maxPlayers));
        }

        /** @param names the names of the players online */
        public Builder names(List<String> names) {
            return line("names", String.join(",", names));
        }

        /** @return the status answer */
        public String build() {
            return answer.toString();
        }

        /** One line; line breaks in the value become spaces, so every value stays on its line. */
        private Builder line(String key, String value) {
            if (answer.length() > 0) {
                answer.append('\n');
            }
            answer.append(key).append('=').append(value == null ? "" : value.replaceAll("\\R", " "));
            return this;
        }
    }
}
