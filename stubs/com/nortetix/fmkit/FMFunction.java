// Stand-in for the plug-in framework: marks a method that FileMaker calculations can call.
package com.nortetix.fmkit;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface FMFunction
{
	String prototype() default "";

	String description() default "";

	String typeAheadText() default "";

	String resultName() default "";
}
