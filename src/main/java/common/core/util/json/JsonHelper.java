package common.core.util.json;

import com.google.gson.Gson;

/**
 * The one Gson the watch uses for the JSON it exchanges with the phone.
 */
public class JsonHelper {

    /**
     * Gson is thread-safe, so one instance serves every caller.
     */
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
