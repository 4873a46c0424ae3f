// Stand-in for com.vallalor.hyperapi, which no registry serves: whether a table outlives its connection.
package com.vallalor.hyperapi;

public enum Persistence {
    PERMANENT, TEMPORARY
}
