/*
 * Response describing one board (name, description, counts, image, moderators), with cloneBoard
 * converting it into the Board model.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Board;
import com.calmevel.kouqiang.network.response.model.User;

import java.io.Serializable;
import java.util.List;

public class BoardInfoResponse extends BaseResponse implements Serializable{
    public String id;
    public String name;
    public String description;
    public int today_topics_count;
    public int topics_count;
    public int replies_count;
    public AvatarResponse image;
    public List<User> moderators ;//版主

    // 转Board
    public Board cloneBoard() {
        // Copies field by field; image and the moderators list are shared references, not copies,
        // so a change to the list shows in both objects.
        Board mBoard = new Board();
        mBoard.id = id;
        mBoard.name = name;
        mBoard.description = description;
        mBoard.today_topics_count = today_topics_count;
        mBoard.topics_count = topics_count;
        mBoard.image = image;
        mBoard.moderators = moderators;
        mBoard.replies_count = replies_count;
        return mBoard;
    }
}
