// Stand-in for the MRGS SDK's MRGSLog, which no registry serves: only the call MRGSJson makes.
package games.my.mrgs;

import android.util.Log;

public class MRGSLog {

    public static void error(String message) {
        Log.e("MRGService", message);
    }
}
