/*
 * Stands in for RongCloud IM's io.rong.imlib.MessageTag: names a message body type ("RC:TxtMsg")
 * and its storage/count flag. Here it only marks; nothing reads it.
 */
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {

    String value();

    /**
     * Unlike the SDK's MessageTag, which also declares flag constants such as ISPERSISTED and
     * ISCOUNTED, this stub has none, so callers pass plain ints.
     */
    int flag();
}
