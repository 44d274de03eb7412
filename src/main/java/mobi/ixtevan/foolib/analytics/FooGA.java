/*
 * Marks a type at runtime with a screen name, empty by default, and one of three tracking levels,
 * LOW by default.
 */
package mobi.ixtevan.foolib.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface FooGA {
	public String screenName() default "";
	public TrackingType Tracking_Type() default TrackingType.LOW;
	public static enum TrackingType {LOW , MEDIUM, HIGH}
	
}
