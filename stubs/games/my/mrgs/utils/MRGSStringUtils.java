// Stand-in for the MRGS SDK's MRGSStringUtils, which no registry serves: only the call MRGSJson makes.
package games.my.mrgs.utils;

import androidx.annotation.Nullable;

public class MRGSStringUtils {

    public static boolean isEmpty(@Nullable String string) {
        return string == null || string.isEmpty();
    }
}
