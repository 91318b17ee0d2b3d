/*
 * Builds the topic-editing screen: a title field plus a rich editor whose items are text, image or
 * video blocks, filled from an edit-topic or draft intent extra. As the title changes, its watcher
 * posts PublishReadyEvent. Typing '@' in the body opens a user picker, whose answer comes back
 * over EventBus and is remembered in userMap. Public getters turn the editor into what a publish
 * needs: getTitle, getContent (HTML, with image URLs built from STS data and mentions rewritten),
 * getImages and findFirstAttachment, or saveDraftContent for a draft. initDraft and initEditTopic
 * map stored data back into editor items.
 */
package com.calmevel.kouqiang.ui.function.publishtopic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseFragment;
import com.calmevel.kouqiang.network.response.STSResponse;
import com.calmevel.kouqiang.network.response.SessionResponse;
import com.calmevel.kouqiang.network.response.TopicDetailResponse;
import com.calmevel.kouqiang.persistence.TopicDraft;
import com.calmevel.kouqiang.persistence.TopicDraftContent;
import com.calmevel.kouqiang.ui.function.mention.AtChooseActivity;
import com.calmevel.kouqiang.ui.function.mention.AtChooseEvent;
import com.calmevel.kouqiang.utils.Constants;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.SDCardUtil;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.views.MyTextView;
import com.calmevel.kouqiang.views.edit.EditData;
import com.calmevel.kouqiang.views.edit.KoalaRichEditor;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class PublishBoardContentFragment extends BaseFragment {


    /**
     * Rich body editor whose items are EditData blocks of type 0 (text), 1 (image) or 2 (video),
     * read by index throughout this class.
     */
    private KoalaRichEditor editor;
    private EditText title;
    private InputMethodManager imm;
    private Map<String, String> userMap;
    /**
     * Collapsed, with animation, each time addImage inserts an image.
     */
    private AppBarLayout appBarLayout;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_board_publish, container, false);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        userMap = new HashMap<>();
        editor = view.findViewById(R.id.rich_editor);
        // Watches body edits for a typed '@' so the user picker can open.
        editor.setTextWatcher(atWatcher);
        appBarLayout = view.findViewById(R.id.app_bar_layout);
        TopicDraft draft = (TopicDraft) getActivity().getIntent().getSerializableExtra("intent_draft");
        TopicDetailResponse response = (TopicDetailResponse) getActivity().getIntent().getSerializableExtra("intent_topic_edit");
        SimpleDraweeView avatar = view.findViewById(R.id.fragment_board_publish_avatar);
        MyTextView author = view.findViewById(R.id.fragment_board_publish_author);
        title = view.findViewById(R.id.fragment_board_publish_title);
        title.addTextChangedListener(watcher);

        title.requestFocus();

        title.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    title.clearFocus();
                }
            }
        });

        SessionResponse userInfo = PreferencesStore.getInstance().getUserInfo();
        // A missing user id closes the host activity, but the rest of this method still runs and
        // the view is still returned.
        if (StringUtils.isEmpty(userInfo.id)) {
            getActivity().finish();
        } else {
            // The avatar URL gets a resize suffix that StringUtils.buildImageResize computes from
            // the view.
            avatar.setImageURI(userInfo.avatar.url
                    + StringUtils.buildImageResize(avatar));
            author.setText(userInfo.username);
        }

        // An existing topic being edited takes precedence over a draft when both extras are
        // present. With neither extra, the title and editor are left as inflated.
        if (response != null) {
            title.setText(response.title);
            initEditTopic(response);
        } else if (draft != null) {
            title.setText(draft.title);
            initDraft(draft);
        }

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registered here and removed in onDestroyView, so picker results are only handled while
        // this view exists.
        EventBus.getDefault().register(atChooseEventSubscription);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(atChooseEventSubscription);
    }


    /**
     * True when the body has more than one item, or when its first item has text or a URL. It
     * reads item 0 unconditionally, so the editor is expected to hold at least one item. Example:
     * a single empty text block gives false, and a single image block gives true through its url.
     */
    public boolean isTopicDetailAllowToCommit() {
        int count = editor.getItemCount();
        return count > 1 || !StringUtils.isEmpty(editor.getItem(0).str) || !StringUtils.isEmpty(editor.getItem(0).url);
    }


    public String getTitle() {
        return title.getText().toString();
    }


    /**
     * Serializes the editor items, in order, into HTML with one line per block. Videos become
     * 600×450 iframes, text becomes a paragraph after StringUtils.strToLink, and images become
     * figure/img tags with their stored size. Items of any other type are skipped. stsResponse is
     * used only for image urls that do not start with 'http', the same ones getImages returns;
     * their final URL comes from SDCardUtil.buildUploadImageUrl.
     */
    public String getContent(STSResponse stsResponse) {
        StringBuilder topicDetail = new StringBuilder();
        for (int i = 0; i < editor.getItemCount(); i++) {
            EditData htmlInfo = editor.getItem(i);

            // item types: 0 text, 1 image, 2 video
            if (htmlInfo.type == 2) {
                topicDetail.append("<iframe src=\"");
                topicDetail.append(htmlInfo.url);
                topicDetail.append("\"");
                topicDetail.append(" width=");
                topicDetail.append("\"");
                topicDetail.append(600);
                topicDetail.append("\"");
                topicDetail.append(" height=");
                topicDetail.append("\"");
                topicDetail.append(450);
                topicDetail.append("\">");
                topicDetail.append("</iframe>");
                topicDetail.append("\n");
            } else if (htmlInfo.type == 0) {

                String string = htmlInfo.str;

                topicDetail.append("<p>");
                string = StringUtils.strToLink(string);
                topicDetail.append(string);
                topicDetail.append("</p>");
                topicDetail.append("\n");
            } else if (htmlInfo.type == 1) {
                topicDetail.append("<figure>");
                topicDetail.append("<img src=\"");

                String imageUrl = htmlInfo.url;
                if (imageUrl.startsWith("http")) {
                    topicDetail.append(imageUrl);
                } else {
                    topicDetail.append(SDCardUtil.buildUploadImageUrl(stsResponse, htmlInfo.url));
                }
                topicDetail.append("\"");
                topicDetail.append(" width=");
                topicDetail.append("\"");
                topicDetail.append(htmlInfo.width);
                topicDetail.append("\"");
                topicDetail.append(" height=");
                topicDetail.append("\"");
                topicDetail.append(htmlInfo.height);
                topicDetail.append("\">");
                topicDetail.append("</figure>");
                topicDetail.append("\n");
            }
        }
        String string = topicDetail.toString();

        // Every "@username" in the finished HTML is rewritten where the name ends, so a name that
        // begins another one ("@bob" in "@bobby") is left alone whatever the HashMap order.
        for (String userId : userMap.keySet()) {
            String name = userMap.get(userId);
            String atString = StringUtils.AtFormat(name, userId);
            // Pattern.quote matches the name literally, and Matcher.quoteReplacement stops a '$'
            // or '\' in the formatted mention from being read as a group reference. The lookahead
            // also refuses a match followed by a hyphen or a CJK ideograph, so with the name 'ann'
            // the text '@ann-lee' is left untouched while '@ann ' is rewritten.
            string = string.replaceAll("@" + Pattern.quote(name) + "(?![\\w\\-\\u4e00-\\u9fa5])", Matcher.quoteReplacement(atString));
        }

        return StringUtils.atSpan(string);
    }

    /**
     * Collects image urls that do not start with 'http', in editor order. Already-hosted images
     * and text or video blocks are left out, and the list is empty when no block qualifies.
     */
    public List<String> getImages() {
        List<String> images = new ArrayList<>();
        for (int i = 0; i < editor.getItemCount(); i++) {
            EditData htmlInfo = editor.getItem(i);
            if (htmlInfo.type == 1) {
                String url = htmlInfo.url;
                if (!url.startsWith("http")) {
                    images.add(url);
                }
            }
        }
        return images;
    }

    /**
     * Returns 'image:' plus the url of the first image block, whether remote or local, or null
     * when the body has no image. Video blocks are never considered.
     */
    public String findFirstAttachment() {
        for (int i = 0; i < editor.getItemCount(); i++) {
            EditData htmlInfo = editor.getItem(i);
            if (htmlInfo.type == 1) {
                return "image:" + htmlInfo.url;
            }
        }
        return null;
    }

    /**
     * The work is posted to the main-looper handler, so any thread may call this. On the UI thread
     * the app bar collapses first, then the image is inserted.
     */
    public void addImage(final String path) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                appBarLayout.setExpanded(false, true);
                editor.addImage(path);
            }
        });
    }

    public void addVideoEditText(String videoUrl) {
        editor.addVideo(videoUrl);
    }

    /**
     * 保存草稿的实现
     */
    public TopicDraft saveDraftContent() {
        // Snapshot of the title and of text and image blocks only; video blocks are dropped from
        // the draft.
        TopicDraft topicDraft = new TopicDraft();
        topicDraft.title = title.getText().toString();

        List<TopicDraftContent> contentList = new ArrayList<>();
        for (int i = 0; i < editor.getItemCount(); i++) {
            EditData htmlInfo = editor.getItem(i);
            if (htmlInfo.type == 0) {
                TopicDraftContent topicDraftContent = new TopicDraftContent();
                topicDraftContent.type = "text";
                topicDraftContent.content = htmlInfo.str;
                contentList.add(topicDraftContent);
            } else if (htmlInfo.type == 1) {
                TopicDraftContent topicDraftContent = new TopicDraftContent();
                topicDraftContent.type = "img";
                topicDraftContent.content = htmlInfo.url;
                // 图片的排版问题，图片的比例
                if (htmlInfo.height != 0) {
                    // Stored as width over height, e.g. 600×450 gives 1.333…, which initDraft
                    // later divides into the screen width. The else branch stores 1 when height is
                    // 0, so no division by zero happens.
                    topicDraftContent.aspect = (float) htmlInfo.width / (float) htmlInfo.height;
                } else {
                    topicDraftContent.aspect = 1f;
                }
                contentList.add(topicDraftContent);
            }
        }
        topicDraft.contents = contentList;
        return topicDraft;
    }

    /**
     * Title watcher: on every change it resets the color to black, then judges the trimmed length.
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            title.setTextColor(getResources().getColor(R.color.black));
            int length = title.getText().toString().trim().length();
            // A trimmed length of 4 to 50 posts ready=true. Over 50 turns the title the focus
            // color, shows a limit toast and posts false. Under 4 posts false. Example: '  abc  '
            // trims to 3, so false.
            if (length >= 4) {
                if (length > 50) {
                    title.setTextColor(getResources().getColor(R.color.focus));
                    ToastUtil.show(R.string.input_text_limit);
                    EventBus.getDefault().post(new PublishReadyEvent(false));
                } else {
                    EventBus.getDefault().post(new PublishReadyEvent(true));
                }
            } else {
                EventBus.getDefault().post(new PublishReadyEvent(false));
            }
        }
    };

    /**
     * Rebuilds editor items from a draft: 'text' entries become text blocks, and every other type
     * is treated as an image. Image size is recomputed for this screen: width is the screen width
     * minus two horizontal margins, and height is that width divided by the saved aspect. Example:
     * a 1080 px screen with a 32 px margin and aspect 1.333 gives width 1016 and height 762.
     */
    private void initDraft(TopicDraft draft) {
        List<EditData> htmlInfoList = new ArrayList<>();
        List<TopicDraftContent> contentList = draft.contents;
        for (int i = 0; i < contentList.size(); i++) {
            EditData htmlInfo = new EditData(0);
            TopicDraftContent topicDraftContent = contentList.get(i);
            if (topicDraftContent.type.equals("text")) {
                htmlInfo.str = topicDraftContent.content;
                htmlInfoList.add(htmlInfo);
            } else {
                htmlInfo.type = 1;
                int width = DisplayMetricsTools.getWidthPixels() - 2 * DisplayMetricsTools.getDimen(R.dimen.horizontal_margin);
                int height = (int) (width / topicDraftContent.aspect);
                htmlInfo.url = topicDraftContent.content;
                htmlInfo.width = width;
                htmlInfo.height = height;
                htmlInfoList.add(htmlInfo);
            }
        }
        editor.init(htmlInfoList);
    }

    /**
     * Turns an existing topic's HTML body back into editor items. Only p and img elements produce
     * items. getAllElements walks the body and every descendant in document order, so an img
     * nested in a figure is still found, while iframes (video blocks) are not restored.
     */
    private void initEditTopic(TopicDetailResponse response) {
        // '<br>' becomes a real newline before parsing, so line breaks survive into the text that
        // getWholeText returns.
        String body = response.body.replace("<br>", "\n");
        Document doc = Jsoup.parseBodyFragment(body);
        Element bElement = doc.body();
        Elements bChild = bElement.getAllElements();
        List<EditData> list = new ArrayList<>();

        for (int i = 0; i < bChild.size(); i++) {
            EditData htmlInfo = new EditData(0);
            Element el = bChild.get(i);
            if (el.tagName().equals("p")) {
                String cText = "";
                for (Node inEl : el.childNodes()) {
                    // A child with its own children is treated as an Element and read with text(),
                    // which flattens it and normalises whitespace. A bare text node keeps its
                    // whole text, including newlines that came from '<br>'. A childless element
                    // adds its text(), normally empty.
                    if (!inEl.childNodes().isEmpty()) {
                        Element aElement = ((Element) inEl);
                        cText += aElement.text();
                    } else if (inEl instanceof TextNode) {
                        TextNode aElement = ((TextNode) inEl);
                        cText += aElement.getWholeText();
                    } else if (inEl instanceof Element) {
                        Element aElement = ((Element) inEl);
                        cText += aElement.text();
                    }
                }
                htmlInfo.str = cText;
                list.add(htmlInfo);
            } else if (el.tagName().equals("img")) {
                String src = el.attr("src");
                // width and height must be integer attributes, because Integer.parseInt throws
                // NumberFormatException if either is missing or non-numeric. getContent writes
                // both for every image it emits.
                int width = Integer.parseInt(el.attr("width"));
                int height = Integer.parseInt(el.attr("height"));
                htmlInfo.type = 1;
                htmlInfo.url = src;
                htmlInfo.width = width;
                htmlInfo.height = height;
                list.add(htmlInfo);
            }
        }
        editor.init(list);
    }

    /**
     * Typing "@" in the body opens the user picker; its pick comes back as AtChooseEvent 4121.
     */
    private TextWatcher atWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires only when exactly one character was inserted and it is '@'. Pasting '@bob'
            // (count 4) or deleting text does not open the picker. The extra tag lets the result
            // handler recognise its own request.
            if (count == 1 && s.charAt(start) == '@') {
                Intent intent = new Intent();
                intent.setClass(getActivity(), AtChooseActivity.class);
                intent.putExtra("intent_at_tag", Constants.AT_FROM_TOPIC);
                startActivity(intent);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Main-looper handler that addImage uses to run its work on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Handles picker results only when they carry the AT_FROM_TOPIC tag, so picks made for other
     * screens are ignored. The id→name pair is saved for getContent before the name is inserted
     * into the editor with a trailing space.
     */
    Subscription<AtChooseEvent> atChooseEventSubscription = new Subscription<AtChooseEvent>() {
        @Override
        public void handleMessage(AtChooseEvent event) {
            if (event.tag == Constants.AT_FROM_TOPIC) {
                userMap.put(event.user.id, event.user.username);
                // The "@" was typed before the picker opened, so only the name goes in.
                editor.insertText(event.user.username + " ");
            }
        }
    };

}
