/*
 * Builds the Gson shared by API calls, with one adapter per date-time type that writes the value's
 * toString text and reads it back through that type's parse method. nullSafe wraps each adapter,
 * so JSON null maps to Java null without reaching write or read.
 */
package eu.mc.sync.rest.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.function.Function;

/**
 * The one Gson setup every API call uses.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /** @return a Gson that reads and writes {@link LocalDateTime} and {@link ZonedDateTime} as ISO-8601 text */
    public static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, isoText(LocalDateTime::parse).nullSafe())
                .registerTypeAdapter(ZonedDateTime.class, isoText(ZonedDateTime::parse).nullSafe())
                .create();
    }

    private static <T> TypeAdapter<T> isoText(final Function<String, T> parse) {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                // The value is never null here, since the nullSafe wrapper writes null itself.
                out.value(value.toString());
            }

            @Override
            public T read(JsonReader in) throws IOException {
                // Text that parse rejects throws DateTimeParseException out of the Gson call.
                return parse.apply(in.nextString());
            }
        };
    }
}
