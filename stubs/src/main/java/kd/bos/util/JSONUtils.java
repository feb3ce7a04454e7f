// Stand-in for the platform API.
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class JSONUtils {

    // Dates are written as epoch millis (Jackson's default).
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    // null or empty text gives null.
    public static <T> T cast(String json, Class<T> type) throws IOException {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return MAPPER.readValue(json, type);
    }

    public static String toString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }
}
