// Stand-in for the SolreVex Studio core: an object holding a data table (an example set or a belt table).
package com.solrevex.adaption.belt;

import com.solrevex.operator.IOObject;

public interface IODataTable extends IOObject {
}
