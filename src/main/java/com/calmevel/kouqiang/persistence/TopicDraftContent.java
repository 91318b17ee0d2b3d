/*
 * One entry of a TopicDraft's contents list: a type, a content string and an aspect float.
 */
package com.calmevel.kouqiang.persistence;

import java.io.Serializable;

public class TopicDraftContent implements Serializable {
    public String type;
    public String content;
    public float aspect;
}
