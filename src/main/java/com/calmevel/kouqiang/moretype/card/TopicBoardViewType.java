/*
 * Shows each Board as a selectable row with an icon, a name and a tick that is visible only when
 * board.select is true. Taps go to the listener given to the constructor, which can find the board
 * under the R.id.icc_tag_board tag key.
 */
package com.calmevel.kouqiang.moretype.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.moretype.more.MoreViewType;
import com.calmevel.kouqiang.network.response.model.Board;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class TopicBoardViewType implements MoreViewType<Board, TopicBoardViewType.TopicBoardViewHolder> {

    private View.OnClickListener selectListener;

    public TopicBoardViewType(View.OnClickListener listener) {
        this.selectListener = listener;
    }

    @Override
    public int getViewType() {
        return R.layout.item_view_topic_board;
    }

    @Override
    public TopicBoardViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(getViewType(), parent, false);
        return new TopicBoardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TopicBoardViewHolder holder, Board model) {
        holder.bindData(model);
    }

    class TopicBoardViewHolder extends RecyclerView.ViewHolder{

        private Context context;
        private SimpleDraweeView boardIcon;
        private MyTextView boardTitle;
        private ImageView select;

        TopicBoardViewHolder(View itemView) {
            super(itemView);

            context = itemView.getContext();
            boardIcon = itemView.findViewById(R.id.board_item_image);
            boardTitle = itemView.findViewById(R.id.board_item_name);
            select = itemView.findViewById(R.id.board_item_select);

            // The tick's tint is the same for every board, so it is set once when the holder is
            // created rather than on each bind.
            select.setColorFilter(context.getResources().getColor(R.color.focus));
        }

        void bindData(Board board){
            boardIcon.setImageURI(board.image.url + StringUtils.buildImageResize(boardIcon));
            boardTitle.setText(board.name);

            // INVISIBLE rather than GONE keeps the tick's space, so the row's layout does not
            // shift when the selection changes.
            if(board.select){
                select.setVisibility(View.VISIBLE);
            }else {
                select.setVisibility(View.INVISIBLE);
            }

            // The tag is keyed, so the listener must read it with getTag(R.id.icc_tag_board); this
            // method leaves the plain getTag() of the view unset.
            itemView.setTag(R.id.icc_tag_board,board);
            itemView.setOnClickListener(selectListener);
        }
    }
}
