package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the host class net.minecraft.gametest.framework.GameTest. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** Template structure name. */
    String m_177046_();

    /** Batch name. */
    String m_177043_() default "defaultBatch";

    /** Timeout in ticks. */
    int m_177042_();
}
