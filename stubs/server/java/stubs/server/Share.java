// Stands in for the web share pages under /share: the space, a topic, the privacy policy and an invitation.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;

class Share {
    static StubServer.Resp page(Api api, StubServer.Req r) {
        String path = r.path.replaceAll("/+$", ""), title, body;
        int status = 200;
        synchronized (api) {
            Map<String, Object> settings = api.seed.settings, space = api.seed.space;
            String app = "<p><a href=\"" + esc(String.valueOf(settings.get("myapp_url"))) + "\">下载应用</a></p>";
            if (path.equals("/share")) {
                title = esc(String.valueOf(space.get("name")));
                body = "<p>" + esc(String.valueOf(space.get("description"))) + "</p><p>" + api.users.size() + " 位成员</p>" + app;
            } else if (path.startsWith("/share/post/")) {
                Api.Topic t = api.topics.get(path.substring(12));
                if (t == null || t.deleted) {
                    status = 404;
                    title = "话题不存在";
                    body = "<p>该话题不存在或已被删除。</p>";
                } else {
                    title = esc(t.title);
                    body = "<p>" + esc(api.users.get(t.user_id).username) + " · " + esc(api.boards.get(t.board_id).name) + "</p>" + t.body + app;
                }
            } else if (path.equals("/share/privacy")) {
                title = "隐私政策";
                body = "<p>" + esc(String.valueOf(settings.get("privacy_policy"))) + "</p>";
            } else if (path.equals("/share/active")) {
                Api.Invite i = api.invite(r.p("invitation"));
                title = "邀请码";
                body = i == null ? "<p>邀请码无效。</p>" : i.invitee != null ? "<p>邀请码 " + esc(i.code) + " 已被使用。</p>"
                        : "<p>" + esc(api.users.get(i.owner).username) + " 邀请你加入 " + esc(String.valueOf(space.get("name")))
                        + "。</p><p>邀请码：<b>" + esc(i.code) + "</b></p>" + app;
                if (i == null) status = 404;
            } else {
                status = 404;
                title = "页面不存在";
                body = "";
            }
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
        return new StubServer.Resp(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
