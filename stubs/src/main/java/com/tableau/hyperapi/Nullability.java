// Stand-in for com.tableau.hyperapi, which no registry serves: whether a column takes nulls.
package com.tableau.hyperapi;

public enum Nullability {
    NULLABLE, NOT_NULLABLE
}
