// Stand-in for the WeChat SDK's SendAuth (login request and response; no registry serves the SDK).
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        // The stand-in never hands out a code.
        public String code;
    }
}
