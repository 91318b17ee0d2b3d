/*
 * Empty class: it declares no fields or methods.
 */
package com.calmevel.kouqiang.ui.function.publishtopic;

public class PublishTopic {
}
