package ai.nreal.analytics_push;

import android.os.Bundle;

import java.util.Map;

public class Utils {

    /**
     * Puts each map entry into the bundle as a string.
     */
    public static Bundle mapToBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}
