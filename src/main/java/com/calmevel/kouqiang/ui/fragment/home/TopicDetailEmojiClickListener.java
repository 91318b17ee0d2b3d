package com.calmevel.kouqiang.ui.fragment.home;

/**
 * 告诉“话题详情页面”列表中点击emoji的动作
 */

public interface TopicDetailEmojiClickListener {
    /**
     * emoji点击记录的添加
     *
     * @param reactionId 被点击emoji的ID
     */
    void emojiPublishReaction(String reactionId);

    /**
     * emoji点击记录的删除
     *
     * @param reactionId 被点击emoji的ID
     */
    void emojiDeleteReaction(String reactionId);
}
