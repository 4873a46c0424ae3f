// Stand-in for com.tableau.hyperapi, which no registry serves: the provider of the native Hyper library, which the init class checks for by name. The stand-in has no native library.
package com.tableau.hyperapi.impl;

public final class ExternalHyperAPISharedLibraryProvider {

    private ExternalHyperAPISharedLibraryProvider() {
    }
}
