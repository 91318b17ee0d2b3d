/*
 * Subscriptions as a string list that starts empty, not null.
 */
package com.calmevel.kouqiang.network.response;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionResponse extends BaseResponse {

    public List<String> subscriptions = new ArrayList<>();
}
