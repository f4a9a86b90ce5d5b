package com.veldatro.android.tools;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheExpiration {
	/**
	 * Gets or sets the cache expiration time in minutes. 0 for no expiration.
	 * -1 will disable the cache for the annotated class.
	 */
	int value();
}
