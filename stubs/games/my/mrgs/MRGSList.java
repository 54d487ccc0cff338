// Stand-in for the MRGS SDK's MRGSList, which no registry serves: a plain list, as MRGSJson uses it.
package games.my.mrgs;

import java.util.ArrayList;

public class MRGSList extends ArrayList<Object> {
}
