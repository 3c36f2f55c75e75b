/*
 * Stateless helpers that turn device facts into analytics property labels. They map a serial
 * string to a group label, the device model to a platform label, and a numeric flag to a glass
 * type.
 */
package ai.nreal.analytics_push;

import android.os.Build;
import android.text.TextUtils;

public class UserPropertyConverter {

    public static String getPropertyFromSN(String sn){
        String property = "UNKNOWN";
        // Null or empty serials, and those with any listed prefix, are labelled InternalTest
        // before any other rule is tried. The prefix checks are case sensitive.
        if (TextUtils.isEmpty(sn) || sn.startsWith("s") || sn.startsWith("A")  || sn.startsWith("B")
                || sn.startsWith("F") || sn.startsWith("No_") || sn.startsWith("NREAL")){
            property = "InternalTest";
        } else {
            if (sn.startsWith("NR809005")){
                // Requires at least 11 characters; characters 8 and 9 are parsed. For example,
                // "NR80900535X" gives 35, and 35 >= 34 yields RealUsers. A value of 31 yields
                // LGUPlusDemo. Any other value, non-digits or a different prefix leave UNKNOWN.
                if (sn.length() > 10){
                    try {
                        int yearFlag = Integer.valueOf(sn.substring(8, 10));
                        if (yearFlag >= 34){
                            property = "RealUsers";
                        } else if(yearFlag == 31) {
                            property = "LGUPlusDemo";
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return property;
    }

    public static String getPlatformProperty(){
        String platform = "Nreal";
        // Only the listed model strings get the alternate label; every other model keeps the
        // default.
        switch (Build.MODEL){
            case "LM-G900N":
            case "LM-V500N":
            case "LM-F100N":
            case "SM-F916N":
            case "SM-N981N":
            case "SM-N986N":
                platform = "LG";
                break;
        }
        return platform;
    }



    public static String getGlassType(int glassFlag){
        String glassType = null;
        // Only 0x01 and 0x02 map to a label; any other flag returns null, so callers must handle
        // null.
        switch (glassFlag){
            case 0x01:
                glassType = "light";
                break;
            case 0x02:
                glassType = "air";
                break;
        }

        return glassType;
    }
}
