package common.core.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Display settings the watch keeps from the phone's last heating zone list: the temperature unit
 * and the range the temperature picker offers. Until a list has come, the range is Celsius'.
 */
public class DisplayPrefs {

    private static final String FILE = "display_prefs";
    private static final String FAHRENHEIT = "fahrenheit";
    private static final String MIN_TEMPERATURE = "min_temperature";
    private static final String MAX_TEMPERATURE = "max_temperature";

    /**
     * MODE_PRIVATE: only this app can read the file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void setFahrenheit(Context context, boolean fahrenheit) {
        // apply writes in the background, but a read right after in this process already sees the
        // new value.
        prefs(context).edit().putBoolean(FAHRENHEIT, fahrenheit).apply();
    }

    public static void setMinTemperature(Context context, int temperature) {
        prefs(context).edit().putInt(MIN_TEMPERATURE, temperature).apply();
    }

    public static void setMaxTemperature(Context context, int temperature) {
        prefs(context).edit().putInt(MAX_TEMPERATURE, temperature).apply();
    }

    public static int getMinTemperature(Context context) {
        // 4 and 30 are the Celsius bounds used until a heating zone list has set a range.
        return prefs(context).getInt(MIN_TEMPERATURE, 4);
    }

    public static int getMaxTemperature(Context context) {
        return prefs(context).getInt(MAX_TEMPERATURE, 30);
    }
}
