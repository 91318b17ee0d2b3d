/*
 * Notification list with a Meta, plus merge, which groups runs of adjacent notifications that
 * refer to the same thing. merge walks the list once in order and compares each notification only
 * with the first entry of the last group, so equal items separated by a different one land in
 * separate groups. isMerge decides a match from the kind and then a topic id or parent reply id.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Meta;
import com.calmevel.kouqiang.network.response.model.Notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationResponse extends BaseResponse{

    public List<Notification> notifications;
    public Meta meta;

    // 合并通知
    public List<MergeNotification> merge() {
        // Groups follow the order of notifications; a null notifications list throws at the size
        // call below.
        List<MergeNotification> mergeList = new CopyOnWriteArrayList<>();
        for (int i = 0; i < notifications.size(); i++) {
            // 如果合并列表已经有值可以匹配了，这里第一个Notification无需进行查找，
            // 如果合并中有条件一样的需要进行合并，如果没有一样的条件就生成新的合并
            if (mergeList.size() > 0) {
                Notification notiCurrent = notifications.get(i);
                MergeNotification mergeNoti =  mergeList.get(mergeList.size() - 1);
                // 取第一个来匹配两个theme id是否一样，不一样则重新加入List
                Notification notiMerge = mergeNoti.mergeList.get(0);
                // Example: topic_replied on T1, topic_replied on T1, then topic_reacted on T1
                // gives two groups of sizes two and one, because the third kind differs.
                if (isMerge(notiCurrent,notiMerge)) {
                    mergeList.get(mergeList.size() - 1).mergeList.add(notiCurrent);
                } else {
                    MergeNotification merge = new MergeNotification();
                    merge.mergeList = new CopyOnWriteArrayList<>();
                    merge.mergeList.add(notifications.get(i));
                    mergeList.add(merge);
                }
            } else {
                MergeNotification merge = new MergeNotification();
                merge.mergeList = new CopyOnWriteArrayList<>();
                merge.mergeList.add(notifications.get(i));
                mergeList.add(merge);
            }
        }

        return mergeList;
    }

    public class MergeNotification {
        public List<Notification> mergeList;
    }

    private boolean isMerge(Notification notiCurrent, Notification notiMerge) {
        // Differing kinds, or kinds not listed in the switch, never merge.
        boolean isMerge = false;
        if (notiCurrent.kind.equals(notiMerge.kind)) {
            switch (notiCurrent.kind) {
                case "topic_favorited":
                case "topic_reacted":
                case "mentioned_in_topic":
                    isMerge = notiCurrent.content.topic.id.equals(notiMerge.content.topic.id);
                    break;
                case "topic_replied":
                case "mentioned_in_parent_reply":
                    isMerge = notiCurrent.content.topic.id.equals(notiMerge.content.topic.id);
                    break;
                case "reply_replied":
                case "mentioned_in_child_reply":
                    // Reply kinds match on the parent reply id rather than the topic id.
                    isMerge = notiCurrent.content.parent_reply.id.equals(notiMerge.content.parent_reply.id);
                    break;
            }
        }
        return isMerge;
    }


}
