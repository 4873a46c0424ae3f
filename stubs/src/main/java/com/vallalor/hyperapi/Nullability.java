// Stand-in for com.vallalor.hyperapi, which no registry serves: whether a column takes nulls.
package com.vallalor.hyperapi;

public enum Nullability {
    NULLABLE, NOT_NULLABLE
}
