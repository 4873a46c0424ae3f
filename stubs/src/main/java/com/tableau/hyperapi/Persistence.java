// Stand-in for com.tableau.hyperapi, which no registry serves: whether a table outlives its connection.
package com.tableau.hyperapi;

public enum Persistence {
    PERMANENT, TEMPORARY
}
