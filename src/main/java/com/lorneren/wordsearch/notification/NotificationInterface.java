/*
 * A single-method contract that returns whether the daily reward is taken; BuildUtil has a static
 * method with the same name.
 */
package com.lorneren.wordsearch.notification;

public interface NotificationInterface {

    boolean isDailyRewared();

}
