/*
 * Runs RequestLogic against the server and checks how responses are built. On success, executeSync
 * returns a parsed response with respCode 0, the request and the headers. On failure, respCode
 * carries the HTTP status or a client-side code, and respError carries an error code. The tests
 * also cover null form parameters, the session token sent unless the caller sets Authorization,
 * multipart file parts, and the asynchronous execute delivering onResponse on the main looper
 * before onFinish.
 */
package com.calmevel.kouqiang.network.koalahttp;

import android.os.Looper;

import com.calmevel.kouqiang.AppTest;
import com.calmevel.kouqiang.host.Host;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.request.AvatarRequest;
import com.calmevel.kouqiang.network.request.BaseRequest;
import com.calmevel.kouqiang.network.request.GetUserInfoRequest;
import com.calmevel.kouqiang.network.request.MobileLoginRequest;
import com.calmevel.kouqiang.network.request.TopicDetailRequest;
import com.calmevel.kouqiang.network.response.AvatarResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.network.response.TopicDetailResponse;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

public class RequestLogicTest extends AppTest {

    /**
     * Builds a one-off RequestLogic and blocks on it; the class argument tells executeSync what to
     * parse the body into.
     */
    private static <T extends com.calmevel.kouqiang.network.response.BaseResponse> T send(BaseRequest request, Class<T> type) {
        return new RequestLogic.Builder().setTaskId("test").setRequest(request).build().executeSync(type);
    }

    @Test
    public void successParsesTheBodyAndErrorsMapStatusAndBodyCode() {
        TopicDetailRequest request = new TopicDetailRequest("1");
        TopicDetailResponse ok = send(request, TopicDetailResponse.class);
        assertEquals(0, ok.respCode);
        assertEquals("欢迎来到示例社区", ok.title);
        assertSame(request, ok.baseRequest);
        assertNotNull(ok.headers.get("Content-Type"));

        TopicDetailResponse missing = send(new TopicDetailRequest("999"), TopicDetailResponse.class);
        // A missing topic gives the HTTP status 404 in respCode and the body's code
        // "not_found_topic" in respError.
        assertEquals(404, missing.respCode);
        assertEquals("not_found_topic", missing.respError.code);
    }

    @Test
    public void clientSideFailuresGetTheirCodes() {
        // Nothing listens on port 1 of localhost, so the call fails before any response, giving
        // NO_NETWORK_ERROR and a nonzero code.
        TopicDetailResponse refused = send(new BaseRequest("http://localhost:1/v1/topics/1", KoalaRequestType.GET), TopicDetailResponse.class);
        assertEquals("NO_NETWORK_ERROR", refused.respError.code);
        assertNotEquals(0, refused.respCode);

        // A 200 page that is HTML, not JSON.
        TopicDetailResponse html = send(new BaseRequest(NetworkConstants.getInstance().getPrivacyUrl(), KoalaRequestType.GET), TopicDetailResponse.class);
        assertEquals("PARSER_ERROR", html.respError.code);
        assertNotEquals(0, html.respCode);
    }

    @Test
    public void nullParamsAreLeftOutOfAFormBody() {
        MobileLoginRequest request = new MobileLoginRequest();
        // addParams chains, and the null invitation_code is there on purpose: the login must still
        // succeed, which shows the null is left out of the form.
        request.addParams("phone_number", "13800000001").addParams("password", "alice123").addParams("invitation_code", null);
        assertEquals(0, send(request, SessionResponse.class).respCode);
    }

    @Test
    public void sessionTokenIsSentUnlessTheCallerSetsAuthorization() {
        login("13800000001", "alice123");
        SessionResponse me = send(new GetUserInfoRequest(), SessionResponse.class);
        assertEquals(0, me.respCode);

        GetUserInfoRequest own = new GetUserInfoRequest();
        // Setting Authorization explicitly takes the place of the stored session token, so the
        // server answers 401 even though alice is logged in.
        own.addHeaders("Authorization", "token not-a-session");
        assertEquals(401, send(own, SessionResponse.class).respCode);
    }

    @Test
    public void partsGoAsMultipart() throws Exception {
        login("13800000001", "alice123");
        // The bytes start and end with the JPEG start and end markers, and the same bytes must
        // come back from the url in the response.
        byte[] image = {(byte) 0xff, (byte) 0xd8, 0, 1, 2, (byte) 0xff, (byte) 0xd9};
        AvatarRequest request = new AvatarRequest();
        // A null parameter next to a file part must not stop the request going as multipart.
        request.addParams("unused", null);
        request.addExtra(new BaseRequest.FilePart("avatar", "avatar.jpg", RequestBody.create(MediaType.parse("image/jpeg"), image)));
        AvatarResponse result = send(request, AvatarResponse.class);
        assertEquals(0, result.respCode);
        try (InputStream in = new URL(result.url).openStream()) {
            // InputStream.readAllBytes requires Java 9 or later.
            assertArrayEquals(image, in.readAllBytes());
        }
    }

    @Test
    public void executeDeliversOnTheMainThreadThenFinishes() {
        final List<String> calls = new ArrayList<>();
        new RequestLogic.Builder().setTaskId("test").setRequest(new TopicDetailRequest("999")).setListener(new KoalaTaskListener<TopicDetailResponse>() {
            @Override
            protected void onResponse(TopicDetailResponse result) {
                // Each callback records whether it ran on the main looper.
                calls.add((Looper.myLooper() == Looper.getMainLooper() ? "main " : "other ") + result.respCode);
            }

            @Override
            protected void onFinish() {
                calls.add("finish");
            }
        }).build().execute();
        // Topic 999 does not exist, so the 404 still arrives through onResponse, and onFinish
        // follows it.
        Host.waitFor("the response", () -> calls.size() == 2, 10000);
        assertEquals(Arrays.asList("main 404", "finish"), calls);
    }
}
