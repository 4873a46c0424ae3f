// Stand-in for the SolreVex Studio core: the licence level an operator needs (read by the licence manager, which holds no licence).
package com.solrevex.license.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LicenseLevel {

	String productId();

	int precedence();

	String i18nKey();
}
