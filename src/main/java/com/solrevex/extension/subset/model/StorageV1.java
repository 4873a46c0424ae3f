package com.solrevex.extension.subset.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Version 1 of storage format
 */
public class StorageV1 extends HashMap<String, ArrayList<String>> {

}
