/*
 * Board list with an accompanying Meta; neither field is initialised, so both start null.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Board;
import com.calmevel.kouqiang.network.response.model.Meta;

import java.util.List;

public class BoardsResponse extends BaseResponse {
    public List<Board> boards;
    public Meta meta;
}
