// Stand-in for the MRGS SDK's MRGSMap, which no registry serves: a plain map, as MRGSJson uses it.
package games.my.mrgs;

import java.util.HashMap;

public class MRGSMap extends HashMap<Object, Object> {
}
