package com.calmevel.kouqiang.network.request;

import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.koalahttp.KoalaRequestType;

/**
 * 查看回复接口
 */
public class ReviewReplyRequest extends BaseRequest {

    /**
     * replyId fills the reply segment of the path, so this lists that reply's child replies.
     */
    public ReviewReplyRequest(String replyId) {
        super(NetworkConstants.getInstance().getHost() + "/v1/replies/" + replyId + "/child_replies", KoalaRequestType.GET);
    }
}
