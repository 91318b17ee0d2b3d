/*
 * Builds a GET request listing the topics of one board, placing the board id between /boards/ and
 * /topics.
 */
package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

public class BoardsIdTopicRequest extends BaseRequest{


    public BoardsIdTopicRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/v1/boards/" + id + "/topics", KoalaRequestType.GET);
    }
}
