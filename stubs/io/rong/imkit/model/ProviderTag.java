/*
 * Stands in for RongCloud IMKit's io.rong.imkit.model.ProviderTag: on a message item provider,
 * names the message body class it shows and how its row looks (portrait shown, progress shown,
 * centred). RongIM.registerMessageTemplate and the conversation screen read it.
 */
package io.rong.imkit.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import io.rong.imlib.model.MessageContent;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProviderTag {

    Class<? extends MessageContent> messageContent();

    boolean showPortrait() default true;

    boolean showProgress() default true;

    boolean centerInHorizontal() default false;
}
