/*
 * Static text helpers for the app: relative and absolute time labels, count shortening, HTML
 * escaping and link building, mention handling, search-keyword highlighting, expiry checks and
 * link-card fetching. Mentions are stored in the form @[userId:name]. AtFormat builds that form
 * and atSpan wraps it in an anchor. AtParse reduces it to @name, and textFormat then scans the
 * result with AT_NAME and URL_PATTERN to attach clickable spans. Those spans, MyAtSpan and
 * MyURLSpan, start activities from the application context with FLAG_ACTIVITY_NEW_TASK, and the
 * four compiled patterns are shared static state reused by several methods.
 */
package com.calmevel.kouqiang.utils;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.network.NetworkConstants;
import com.calmevel.kouqiang.network.response.model.HtmlLinkCard;
import com.calmevel.kouqiang.ui.fragment.home.TopicDetailActivity;
import com.calmevel.kouqiang.ui.fragment.me.MyProfileActivity;
import com.calmevel.kouqiang.ui.function.web.WebViewActivity;
import com.calmevel.kouqiang.views.MyTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class StringUtils {


    private static Pattern URL_PATTERN = Pattern.compile("[(http(s)?):\\/\\/(www\\.)?a-zA-Z0-9@:%._\\+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_\\+.~#?&//=]*)");
    /**
     * Matches the stored mention form @[id:name], where the id is exactly 32 characters and the
     * name is letters, digits, underscore, hyphen or CJK ideographs.
     */
    private static Pattern AT_PATTERN = Pattern.compile("@\\[[A-za-z0-9]{32}:[A-Za-z0-9_\\-\\u4e00-\\u9fa5]+\\]");
    private static Pattern AT_NAME = Pattern.compile("@[\\u4e00-\\u9fa5\\w\\-]+");
    /**
     * Matches a ten-digit number grouped 3-3-4, with optional space, hyphen or dot separators and
     * optional parentheses round the first group. An optional leading country code of one or two
     * digits may carry a +.
     */
    private static Pattern PHONE_NUM =Pattern.compile("(\\+?( |-|\\.)?\\d{1,2}( |-|\\.)?)?(\\(?\\d{3}\\)?|\\d{3})( |-|\\.)?(\\d{3}( |-|\\.)?\\d{4})") ;

    public static boolean isEmpty(String src)
    {
        return TextUtils.isEmpty(src);
    }


    /**
     * Turns a past timestamp in milliseconds into a relative label. Within the last real 24 hours
     * it shows seconds, minutes or hours. After that it shows day-count strings counted by
     * calendar day, and after more than seven calendar days it shows a date.
     */
    public static String compTime(long comp) {
        Calendar now = Calendar.getInstance();
        Calendar before = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        before.setTimeInMillis(comp);
        // Exact elapsed seconds, taken before the calendars are truncated. This value drives the
        // sub-day branches.
        long secondsDiff = (now.getTime().getTime() - before.getTime().getTime()) / 1000;
        // Truncating both calendars to midnight makes dayDiff count calendar-day boundaries. For
        // example, 23:00 yesterday seen at 01:00 today gives a dayDiff of 86400 while secondsDiff
        // is only 7200.
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        before.set(Calendar.HOUR_OF_DAY, 0);
        before.set(Calendar.MINUTE, 0);
        before.set(Calendar.SECOND, 0);
        before.set(Calendar.MILLISECOND, 0);
        long dayDiff = (now.getTime().getTime() - before.getTime().getTime()) / 1000;
        String s;
        // Past seven calendar days the label is month/day, with the year in front only when it
        // differs from the current year. MONTH is zero-based, hence the +1.
        if (dayDiff > 86400 * 7) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(comp);
            s = calendar.get(Calendar.YEAR) != now.get(Calendar.YEAR) ?
                    String.valueOf(calendar.get(Calendar.YEAR)) + "/" +
                            String.valueOf(calendar.get(Calendar.MONTH) + 1)
                            + "/" + String.valueOf(calendar.get(Calendar.DATE))
                    : String.valueOf(calendar.get(Calendar.MONTH) + 1) + "/" + String.valueOf(calendar.get(Calendar.DATE));
        } else if (dayDiff > 86400 * 6) {
            s = MainApplication.getApp().getString(R.string.seven_day);
        } else if (dayDiff > 86400 * 5) {
            s = MainApplication.getApp().getString(R.string.six_days_ago);
        } else if (dayDiff > 86400 * 4) {
            s = MainApplication.getApp().getString(R.string.five_days_ago);
        } else if (dayDiff > 86400 * 3) {
            s = MainApplication.getApp().getString(R.string.four_days_ago);
        } else if (dayDiff > 86400 * 2) {
            s = MainApplication.getApp().getString(R.string.three_days_ago);
        } else if (dayDiff > 86400) {
            s = MainApplication.getApp().getString(R.string.two_days_ago);
        } else if (secondsDiff > 86400) {
            s = MainApplication.getApp().getString(R.string.one_days_ago);
        } else {
            // Integer division picks the largest whole unit: 5400 seconds gives 1 hour and 90
            // seconds gives 1 minute. Zero or negative seconds, meaning a time not yet past, give
            // the soon string.
            int t = (int) (secondsDiff / 3600);
            if (t > 0) {
                s = t + MainApplication.getApp().getString(R.string.hour_ago);
            } else {
                t = (int) (secondsDiff / 60);
                s = t > 0 ? t + MainApplication.getApp().getString(R.string.minute) :
                        secondsDiff > 0 ? secondsDiff + MainApplication.getApp().getString(R.string.second) :
                                MainApplication.getApp().getString(R.string.soon);
            }
        }
        return s;
    }

    /**
     * Labels how far comp lies after anchor, in seconds. A gap of more than 8 days gives 永久, more
     * than 2 days gives 7天, at least two hours gives 1天, and any other positive gap gives 1小时. For
     * example, a 3-day gap (259200 s) yields 7天.
     */
    public static String compTime(long comp, long anchor) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(anchor);
        long diff = (comp - anchor) / 1000;

        return diff > 86400 * 8 ? "永久" :
                diff > 86400 * 2 ? "7天" :
                        diff >= 60 * 60 * 2 ? "1天" :
                                diff > 0 ? "1小时" :
                                        "hahaha";
    }


    /**
     * Reads an asset file line by line and joins the lines with no separator, so line breaks are
     * dropped. On any exception it returns whatever was read so far, which is an empty string if
     * opening the file failed.
     */
    public static String getFromAssets(Context context, String fileName) {
        String result = "";
        try {
            InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            while ((line = bufReader.readLine()) != null)
                result += line;

            bufReader.close();
            inputReader.close();
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Shortens a count for display. Values up to 999 are kept as they are, 1000 to 9999 become
     * whole thousands plus k+ (2500 gives 2k+), and anything above 9999 is capped at 9k+.
     */
    public static String collapseNum(int num)
    {
        String result ="";
        if(num>999) {
            if (num > 9999) {
                result = "9k+";
            } else {
                result = num / 1000 + "k+";
            }
        }
        else
        {
            result = String.valueOf(num);
        }
        return result;
    }

    /**
     * Linear search that stops at the first list entry equal to element by equals().
     */
    public static boolean inStringArray(List<String> list , String element) {
        boolean result = false;
        for(String e:list) {
            if (e.equals(element)) {
                result = true;
                break;
            }
        }
        return result;

    }

    /**
     * Highlights the keyword marked by the first <em>…</em> pair. The tags around that keyword are
     * removed, and every occurrence of the keyword in the result gets the search_key colour, with
     * the keyword quoted so regex characters match literally. For example, "a <em>cat</em> and
     * cat" becomes "a cat and cat" with both cats coloured. Text without a complete pair is
     * returned unstyled.
     */
    public static SpannableString getSearchText(Context context ,String text) {
        SpannableString string;
        int indexStart = text.indexOf("<em>");
        int indexEnd = text.indexOf("</em>",indexStart);
        if (indexStart != -1 && indexEnd != -1) {
            int resColor = context.getResources().getColor(R.color.search_key);
            String keyword = text.substring(indexStart + "<em>".length(), indexEnd);
            Pattern searchPattern = Pattern.compile(Pattern.quote(keyword));
            String str = text.replace("<em>" + keyword + "</em>", keyword);
            string = new SpannableString(str);
            Matcher tag = searchPattern.matcher(string);
            while (tag.find()) {
                String tagMatch = tag.group();
                int start = tag.start();
                string.setSpan(new ForegroundColorSpan(resColor), start, start + tagMatch.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        } else {
            string = new SpannableString(text);
        }
        return string;
    }


    /**
     * Escapes <, &, > and the double quote as HTML entities. Newlines become <br> only after
     * escaping, so the inserted tag is not itself escaped.
     */
    public static String escapeHtmlString(String src){
        StringBuilder result = new StringBuilder();
        for (char c : src.toCharArray()) {
            switch (c) {
                case '<':
                    result.append("&lt;");
                    break;
                case '&':
                    result.append("&amp;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                default:
                    result.append(c);
            }
        }
        return result.toString().replaceAll("\n","<br>");
    }

    /**
     * Fills tv with the name in bold black followed by the content run through textFormat.
     * MyLinkMovementMethod is installed as the touch listener so the clickable spans in the
     * content respond to taps.
     */
    public static MyTextView getRepliesText(String name, String content, MyTextView tv)
    {
        tv.setOnTouchListener(MyLinkMovementMethod.getInstance());
        Resources res = MainApplication.getApp().getResources();
        SpannableString spannableName = new SpannableString(name);
        SpannableString spannableContent = StringUtils.textFormat(content);
        spannableName.setSpan(new ForegroundColorSpan(res.getColor(R.color.black)),0,spannableName.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableName.setSpan(new StyleSpan(Typeface.BOLD),0,spannableName.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tv.setText(spannableName);
        tv.append(spannableContent);
        return tv;
    }

    /**
     * Puts the content on the clipboard with leading and trailing whitespace trimmed.
     */
    public static void copy(String content,Context context)    {
// 得到剪贴板管理器
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(content.trim());
    }

    /**
     * Url转链接
     */
    public static String strToLink(String str) {

        Matcher matcher = URL_PATTERN.matcher(str);

        String escapeHtmlString = escapeHtmlString(str);
        List<String> urls = new ArrayList<>();
        while (matcher.find()) {

            String urlString = matcher.group();
            // A match equal to an earlier one is skipped, since replace() already rewrote every
            // occurrence of it.
            if (urls.contains(urlString)) {
                continue;
            }
            String schemeUrl;
            if (!urlString.startsWith("http")) {
                schemeUrl = "http://" + urlString;
            } else {
                schemeUrl = urlString;
            }
            String aHtml = "<a href=\"" + schemeUrl + "\">" + urlString + "</a>";
            String escapeHtmlUrl = escapeHtmlString(urlString);
            escapeHtmlString = escapeHtmlString.replace(escapeHtmlUrl, aHtml);
            urls.add(urlString);
        }

        return escapeHtmlString;
    }


    /**
     * @解析
     * @param str  @人的结构【 @[userId:userNickName] 】
     */
    public static String atSpan(String str) {

        Matcher at = AT_PATTERN.matcher(str);
        List<String> mentions = new ArrayList<>();

        while (at.find()) {

            String atStr = at.group();
            // replace() rewrites every occurrence at once, so a repeated mention is skipped.
            if (mentions.contains(atStr)) {
                continue;
            }
            String aHtml = "<a href=\"" + "http://" + atStr + "\">" + atStr + "</a>";
            str = str.replace(atStr,aHtml);
            mentions.add(atStr);
        }
        return str;
    }

    //富文本链接与@人
    public static SpannableString textFormat(String str) {
        // AtParse runs first so that mentions are already in @name form when AT_NAME scans. The
        // contains check skips that work only when the text has no @ at all.
        String s = str.contains("@")? AtParse(str):str;

        SpannableString spannable = new SpannableString(s);
        // Both matchers scan the final string that becomes the span text, so the span offsets line
        // up with what is displayed.
        Matcher url_matcher = URL_PATTERN.matcher(spannable);
        Matcher at = AT_NAME.matcher(spannable);
        while (url_matcher.find()) {
            String url = url_matcher.group();
            String clickUrl;
            if (!url.startsWith("http")) {
                clickUrl = "http://" + url;
            } else {
                clickUrl = url;
            }
            int start = url_matcher.start();
            spannable.setSpan(new MyURLSpan(clickUrl), start, start + url.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        while (at.find()) {
            String atUserName = at.group();
            int start = at.start();
            spannable.setSpan(new MyAtSpan(atUserName), start, start + atUserName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public static SpannableString textFormatNoti(String str) {
        String s = str.contains("@")? AtParse(str):str;

        SpannableString spannable = new SpannableString(s);

        spannable.setSpan(new ForegroundColorSpan(MainApplication.getApp().getResources().getColor(R.color.gray)), 0, spannable.length()
                , Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    //富文本@人：@[userId:name] 转为 @name
    public static String AtParse(String str) {

        String content = str;
        Matcher at = AT_PATTERN.matcher(str);
        while (at.find()) {

            String atStr = at.group();
            // Takes the text between the first colon and the closing bracket, so @[id:Tom] becomes
            // @Tom. The id part cannot contain a colon, so the first colon is always the
            // separator.
            String atFormat = atStr.substring(atStr.indexOf(":") + 1, atStr.length()-1);
            // Matching runs on the original str while replacing runs on content. replace()
            // rewrites every copy of the mention, so a repeated match just finds nothing left to
            // replace.
            content = content.replace(atStr, "@" + atFormat);

        }
        return content;
    }

    /**
     * Builds the stored mention form with a leading space; for example, name Tom and id abc give "
     * @[abc:Tom]". AT_PATTERN only recognises the result when the id is 32 characters long.
     */
    public static String AtFormat(String name, String userId){
        return " @[" + userId + ":" + name + "]";
    }


    /**
     * Treats ms as seconds since the epoch and multiplies it by 1000 before formatting it as
     * year-month-day hour:minute in the default time zone. A null argument throws on unboxing.
     */
    public static String bannedTime(Long ms){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(new Date(ms*1000));
    }

    /**
     * Formats a millisecond timestamp as month/day hour:minute in the default time zone. Unlike
     * bannedTime, no seconds-to-milliseconds conversion is done.
     */
    public static String sendTime(Long ms){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        SimpleDateFormat format = new SimpleDateFormat("MM/dd HH:mm");
        return format.format(new Date(ms));
    }

    /**
     * matches() requires the whole string to fit URL_PATTERN, unlike the find() scans in strToLink
     * and textFormat. Any text around the URL therefore makes the result false.
     */
    public static boolean checkUrl(String url) {
        Matcher url_matcher = URL_PATTERN.matcher(url);
        return url_matcher.matches();
    }



    private static class MyAtSpan extends ClickableSpan {

        private String mName;

        MyAtSpan(String name) {
            mName = name;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#3897F0"));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            // Only names of two or more characters after the @ open a profile. substring(1) drops
            // the @ so the profile is looked up by the bare name.
            if(mName.length() > 2) {
                Intent intent = new Intent();
                intent.setClass(MainApplication.getApp(), MyProfileActivity.class);
                intent.putExtra("intent_userName",mName.substring(1));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainApplication.getApp().startActivity(intent);

            }
        }

    }


    /**
     * Clickable span over a URL in textFormat output; its draw state sets only the text colour.
     */
    private static class MyURLSpan extends ClickableSpan {

        private String mUrl;

        MyURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.parseColor("#3897F0"));
        }

        @Override
        public void onClick(View widget) {

            // Links that start with the share host followed by /post/ open the topic screen, with
            // the rest of the link as topic id; for example, host/post/123 gives id 123. Every
            // other link opens the in-app web view, titled with the app name.
            if(mUrl.startsWith(NetworkConstants.getInstance().getShareHost()+"/post/"))
            {
                String id = mUrl.replace(NetworkConstants.getInstance().getShareHost()+"/post/","");
                Intent intent = new Intent();
                intent.setClass(MainApplication.getApp(), TopicDetailActivity.class);
                intent.putExtra("intent_topic_id",id);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainApplication.getApp().startActivity(intent);
            }
            else
            {
                Intent intent = new Intent();
                intent.setClass(MainApplication.getApp(), WebViewActivity.class);
                intent.putExtra("intent_toolbar_titile",MainApplication.getApp().getString(R.string.app_name));
                intent.putExtra("intent_web_url",mUrl);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainApplication.getApp().startActivity(intent);
            }
        }
    }


    /**
     * True only when currentTime is strictly later than bannedTime, both read as milliseconds, so
     * equal times do not count as expired.
     */
    public static boolean isExpired(long bannedTime,long currentTime){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(bannedTime);

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(currentTime);
        return now.after(calendar);
    }

    /**
     * Parses a timestamp of the form yyyy-MM-ddTHH:mm:ssZ, where the Z is matched as a literal
     * letter and the time is read in the default zone. It then adds 8 hours and compares the
     * result with the current time. Because the return sits in finally, any exception thrown in
     * the try is discarded and leads to true.
     */
    public static boolean isExpired(String expiredTime){
        Calendar calendar = null;
        Calendar now = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            Date date = sdf.parse(expiredTime);
            calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.HOUR_OF_DAY, 8);
            now = Calendar.getInstance();
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            // A time that does not parse counts as expired.
            return now == null || now.after(calendar);
        }
    }
    /**
     * find() accepts a match anywhere in the string, so longer text that contains a phone-shaped
     * run also passes.
     */
    public static boolean isTruePhoneNum(String phoneNum){
        Matcher m = PHONE_NUM.matcher(phoneNum);
        return m.find();
    }


    /**
     * Counts the length in GB2312 bytes. If the platform lacks that charset, the result stays 0.
     */
    public static int textLength(String content){
        int length=0;
        try {
            byte[] bt=content.getBytes("gb2312");
            length=bt.length;//此时的length即是byte[]的长度，每个中文两个bytes

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return length;
    }

    /**
     * Builds an image-resize query suffix from the view's layout width and height, so layout
     * params must already be set. MATCH_PARENT and WRAP_CONTENT go into the suffix as their
     * negative constants.
     */
    public static String buildImageResize(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return "?x-oss-process=image/resize,w_" + String.valueOf(params.width) + ",h_"
                + String.valueOf(params.height);
    }

    /**
     * Downloads the page with Jsoup, which is blocking network I/O, so on Android it must run off
     * the main thread. The card prefers the Open Graph meta tags and falls back to the title
     * element, the description meta tag, an empty site name and the host's /favicon.ico. The
     * card's url is only the host, and the method returns null on IOException.
     */
    public static HtmlLinkCard fetchLinkCard(String url) {
        try {
            Document doc = Jsoup.connect(url).get();
// title
            String meta_title = doc.select("meta").select("[property=og:title]").attr("content");
            String meta_description = doc.select("meta").select("[property=og:description]").attr("content");
            String meta_site_name = doc.select("meta").select("[property=og:site_name]").attr("content");
            String meta_site_url =getHost(url);
            String meta_thumb_url = doc.select("meta").select("[property=og:image]").attr("content");
            String  pageTitle = doc.select("title").text().replaceAll("\\r|\\n","");
            String  pageDescription = doc.select("meta").select("[name=description]").attr("content");
            String  faviconUrl = "http://" + getHost(url) + "/favicon.ico";
            HtmlLinkCard linkCard = new HtmlLinkCard();
            linkCard.title  = isEmpty(meta_title)? pageTitle : meta_title;
            linkCard.description = isEmpty(meta_description)?pageDescription:meta_description;
            linkCard.siteName = isEmpty(meta_site_name)? "": meta_site_name;
            linkCard.url = meta_site_url;
            linkCard.thumbUrl = isEmpty(meta_thumb_url)? faviconUrl: meta_thumb_url;
            return linkCard;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String getHost(String url){
        if(url == null || url.trim().equals("")) {
            return "";
        }
        String host = "";
        Pattern p = Pattern.compile("(?<=//|)((\\w)+\\.)+\\w+");
        Matcher matcher = p.matcher(url);
        if(matcher.find()) {
            host = matcher.group();
        }
        return host;
    }

    /**
     * oldTs is a decimal string of seconds since the epoch, and fractions are allowed; it is
     * converted to milliseconds before comparing. The result is true when both calendars report
     * the same year, month and day.
     */
    public static boolean sameDate(Calendar newCal, String oldTs) {
        Calendar oldCal = Calendar.getInstance();
        oldCal.setTimeInMillis((long)(Double.parseDouble(oldTs)*1000));
        return ( newCal.get(Calendar.MONTH) == oldCal.get(Calendar.MONTH)&&
                newCal.get(Calendar.YEAR) == oldCal.get(Calendar.YEAR) &&
                newCal.get(Calendar.DATE) == oldCal.get(Calendar.DATE) );
    }
}
