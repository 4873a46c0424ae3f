// Stand-in for com.tableau.hyperapi, which no registry serves: how a connection treats its database file: NONE opens an existing one.
package com.tableau.hyperapi;

public enum CreateMode {
    NONE, CREATE, CREATE_IF_NOT_EXISTS, CREATE_AND_REPLACE
}
