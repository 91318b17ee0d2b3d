/*
 * Shows one private conversation as a chat list, seeded from the local message database and kept
 * newest-first in dataList. Swiping to refresh pages older messages from the database, and falls
 * back to the server when the database has no more. Outgoing messages go in as loading
 * placeholders and are later replaced or marked failed by MessageOutEvent. Incoming messages
 * arrive through IMFayeEvent. Subscriptions are registered in onViewCreated and removed in
 * onDestroyView, and voice clips play through one shared AudioPlayer, one clip at a time.
 */
package com.calmevel.kouqiang.ui.function.im;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calmevel.kouqiang.R;
import com.calmevel.kouqiang.controller.BaseFragment;
import com.calmevel.kouqiang.moretype.card.MessageInViewType;
import com.calmevel.kouqiang.moretype.card.MessageOutViewType;
import com.calmevel.kouqiang.moretype.link.PolyManager;
import com.calmevel.kouqiang.moretype.more.MoreAdapter;
import com.calmevel.kouqiang.moretype.more.MoreTypeAsserts;
import com.calmevel.kouqiang.moretype.more.OnLoadMoreListener;
import com.calmevel.kouqiang.network.koalahttp.KoalaTaskListener;
import com.calmevel.kouqiang.network.koalahttp.RequestLogic;
import com.calmevel.kouqiang.network.request.HistoryMessageRequest;
import com.calmevel.kouqiang.network.response.PrivateMessageResponse;
import com.calmevel.kouqiang.network.response.model.ConversationMessage;
import com.calmevel.kouqiang.network.response.model.MessageAttachment;
import com.calmevel.kouqiang.network.response.model.User;
import com.calmevel.kouqiang.persistence.MessageDatabase;
import com.calmevel.kouqiang.utils.DisplayMetricsTools;
import com.calmevel.kouqiang.utils.ErrorInfo;
import com.calmevel.kouqiang.utils.PreferencesStore;
import com.calmevel.kouqiang.utils.StringUtils;
import com.calmevel.kouqiang.utils.SystemUtils;
import com.calmevel.kouqiang.utils.ToastUtil;
import com.calmevel.kouqiang.utils.eventbus.EventBus;
import com.calmevel.kouqiang.utils.eventbus.Subscription;
import com.calmevel.kouqiang.utils.media.AudioPlayer;
import com.calmevel.kouqiang.views.KoalaSwipeRefreshLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrivateLetterFragment extends BaseFragment {
	public RecyclerView rv;
	/**
	 * Index 0 is the newest message and the last index is the oldest loaded one; every insert and
	 * notify call below relies on that order.
	 */
	private List<Object> dataList;
	private MoreAdapter mAdapter;
	private KoalaSwipeRefreshLayout refreshLayout;
	private String channel;
	/**
	 * Paging cursor, set by loadData from the oldest loaded message; it stays null until at least
	 * one message has been loaded.
	 */
	private String beforeTs;

	OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
		@Override
		public void showFooter(View footerView) {
		}

		@Override
		public void onLoadMore(View footerView) {
		}

		@Override
		public boolean isHasMore() {
			// Returning false keeps the footer from loading more, so older history comes only from
			// the swipe-refresh handler.
			return false;
		}

		@Override
		public void doOnScrolled(RecyclerView recyclerView, int dx, int dy) {

			if (dy < 0) { //手动滑动
				EventBus.getDefault().post(new CloseKeyboardEvent());
			}
		}

	};

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_private_letter, container, false);
		// The hosting activity must pass a User under "intent_user"; for a user id of 42 the
		// channel becomes "D42", which filters database reads, events and the history request.
		User user = (User) getActivity().getIntent().getSerializableExtra("intent_user");
		channel = "D" + user.id;
		// A copy-on-write list lets the event handlers below remove and insert while iterating
		// over dataList without a ConcurrentModificationException, because each loop walks a
		// snapshot.
		dataList = new CopyOnWriteArrayList<>();
		refreshLayout = view.findViewById(R.id.sr);
		refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));
		rv = view.findViewById(R.id.fragment_private_letter_rv);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		// Together with reverse layout, position 0 is drawn at the bottom, so new messages at
		// index 0 appear at the bottom and older pages appended at the end appear above them.
		layoutManager.setStackFromEnd(true);
		layoutManager.setReverseLayout(true);
		mAdapter = new MoreAdapter();
		mAdapter.setData(dataList);
		mAdapter.register(ConversationMessage.OutMessage.class, new MessageOutViewType(reSendClick, audioClick));
		mAdapter.register(ConversationMessage.InMessage.class, new MessageInViewType(audioClick));
		// A ConversationMessage is routed by its typeClass, which setMessageType fills, so it must
		// resolve to one of the two classes registered above; other items are routed by their own
		// class.
		mAdapter.setPolyLink(new PolyManager() {
			@Override
			public Class onPolyLinkClass(@NonNull Object item) {
				return item instanceof ConversationMessage ? ((ConversationMessage) item).typeClass : item.getClass();
			}
		});
		rv.setLayoutManager(layoutManager);
		rv.setItemAnimator(new DefaultItemAnimator());
		// A zero change duration stops notifyItemChanged, used for send results and attachment
		// loads, from cross-fading the row.
		rv.getItemAnimator().setChangeDuration(0L);
		rv.setAdapter(mAdapter);
		rv.addOnScrollListener(loadMoreListener);

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// There is no cursor until loadData has seen at least one message, so a refresh
				// before that loads nothing and only ends the spinner.
				if (!StringUtils.isEmpty(beforeTs)) {
					loadMessageFromDB(beforeTs);
				} else {
					refreshLayout.setRefreshing(false);
				}
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		EventBus.getDefault().register(imFayeEventSubscription);
		EventBus.getDefault().register(messageOutEventSubscription);
		EventBus.getDefault().register(loadAttachmentEventSubscription);
		EventBus.getDefault().register(smoothListEventSubscription);
		// Passing null as the cursor loads the first page; scrolling to position 0 then shows the
		// newest message.
		List<ConversationMessage> list = MessageDatabase.getAllMessage(channel, null);
		loadData(list);
		rv.scrollToPosition(0);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(imFayeEventSubscription);
		EventBus.getDefault().unregister(messageOutEventSubscription);
		EventBus.getDefault().unregister(loadAttachmentEventSubscription);
		EventBus.getDefault().unregister(smoothListEventSubscription);
	}

    /* //////////////////////////////////////////////////////////////////////////////////////////////
                                           消息加载
     /////////////////////////////////////////////////////////////////////////////////////////////// */

	private void loadData(Object list) {
		int start = dataList.size();
		if (list instanceof ArrayList) {
			dataList.addAll((Collection<?>) list);
		} else {
			dataList.add(list);
		}
		MoreTypeAsserts.assertAllRegistered(mAdapter, dataList);
		mAdapter.notifyItemRangeInserted(start, dataList.size() - start);
		// Only pages after the first one nudge the list by 60 dp in the negative direction; the
		// first load keeps its position at the newest message.
		if (start != 0) {
			rv.smoothScrollBy(0, DisplayMetricsTools.dp2px(-60));
		}
		if (!dataList.isEmpty()) {
			ConversationMessage message = (ConversationMessage) dataList.get(dataList.size() - 1);
			// Subtracting 0.000005 and rounding half-up to six decimals puts the cursor just below
			// the oldest ts, so "12.5" becomes "12.499995"; ts must parse as a number or this
			// throws.
			BigDecimal bd = new BigDecimal(Double.parseDouble(message.ts) - 0.000005);
			beforeTs = bd.setScale(6, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString();
		}
		// Ends the spinner whether this call came from a refresh or from the first load.
		refreshLayout.setRefreshing(false);
	}

	/* //////////////////////////////////////////////////////////////////////////////////////////////
                                          构造消息对象
     /////////////////////////////////////////////////////////////////////////////////////////////// */
	public void buildOutTextMessage(String text, String unique_id) {
		ConversationMessage cm = new ConversationMessage();
		cm.setMessageType("out_message");
		cm.sender = PreferencesStore.getInstance().getUserInfo().cloneUser();
		cm.media_type = "text";
		cm.text = text;
		cm.channel = channel;
		// Milliseconds divided by 1000.0 give decimal seconds, the same format that loadData
		// parses when it builds the cursor.
		cm.ts = String.valueOf(SystemUtils.getCurrentTime() / 1000.0);
		// unique_id is the key messageOutEventSubscription uses to find this placeholder when the
		// send succeeds or fails.
		cm.unique_id = unique_id;
		cm.loading = true;
		// The new message goes at index 0, the bottom, and smooth scrolling brings it into view.
		dataList.add(0, cm);
		mAdapter.notifyItemInserted(0);
		rv.smoothScrollToPosition(0);
	}

	/**
	 * Builds the same kind of placeholder as buildOutTextMessage, with the attachment's type as
	 * media_type instead of "text".
	 */
	public void buildOutAttachmentMessage(MessageAttachment att, String unique_id) {
		ConversationMessage cm = new ConversationMessage();
		cm.setMessageType("out_message");
		cm.sender = PreferencesStore.getInstance().getUserInfo().cloneUser();
		cm.media_type = att.type;
		cm.attachment = att;
		cm.channel = channel;
		cm.ts = String.valueOf(SystemUtils.getCurrentTime() / 1000.0);
		cm.unique_id = unique_id;
		cm.loading = true;
		dataList.add(0, cm);
		mAdapter.notifyItemInserted(0);
		rv.smoothScrollToPosition(0);
	}

	private void buildInMessage(ConversationMessage cm) {
		cm.setMessageType("in_message");
		dataList.add(0, cm);
		mAdapter.notifyItemInserted(0);
		rv.smoothScrollToPosition(0);
		// Incoming messages are saved locally here; outgoing placeholders are not saved in this
		// class.
		MessageDatabase.addOneMessage(cm);
	}

	/**
	 * Reads the database first; when it has nothing before the cursor, the server path stores a
	 * page and calls back here with the same cursor, ending on an empty page or an error. The 250
	 * ms delay keeps the spinner visible briefly.
	 */
	private void loadMessageFromDB(final String beforeTs) {
		final List<ConversationMessage> list = MessageDatabase.getAllMessage(channel, beforeTs);
		if (!list.isEmpty()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					loadData(list);
				}
			}, 250);
		} else {
			loadMessageFromServer(beforeTs);
		}
	}

	private void loadMessageFromServer(final String ts) {
		HistoryMessageRequest request = new HistoryMessageRequest(channel);
		request.addParams("before", ts);
		request.addParams("size", "30");
		// The task id includes the channel, so history requests are tagged per conversation.
		new RequestLogic.Builder().setTaskId("history_message:" + channel).setRequest(request).setListener(new KoalaTaskListener<PrivateMessageResponse>() {
			@Override
			protected void onResponse(PrivateMessageResponse result) {
				if (result.respCode == 0) {
					if (result.messages.isEmpty()) {
						ToastUtil.show(R.string.load_null);
					} else {
						MessageDatabase.addMessage(result.messages);
						loadMessageFromDB(ts);
					}
				} else {
					ErrorInfo.showError(result.respError.code);
				}
				// Runs after success, empty result and error alike, so the spinner always stops on
				// a response.
				refreshLayout.setRefreshing(false);
			}
		}).build().execute();
	}

	/* //////////////////////////////////////////////////////////////////////////////////////////////
                                          Event
     /////////////////////////////////////////////////////////////////////////////////////////////// */

	private View.OnClickListener reSendClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row view carries its message as a tag. On confirm the message must still be in
			// dataList, because its index is used for removal before ReSendMessageEvent hands it
			// on for sending again.
			final ConversationMessage cm = (ConversationMessage) v.getTag(R.id.icc_tag_message);
			new AlertDialog.Builder(getContext())
					.setTitle(R.string.re_send)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int position = dataList.indexOf(cm);
							dataList.remove(position);
							mAdapter.notifyItemRemoved(position);
							EventBus.getDefault().post(new ReSendMessageEvent(cm));
						}
					})
					.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					})
					.show();
		}
	};

	private Subscription<IMFayeEvent> imFayeEventSubscription = new Subscription<IMFayeEvent>() {
		@Override
		public void handleMessage(IMFayeEvent event) {
			// Keeps only this channel's messages and drops ones whose sender is the current user,
			// because the user's own messages are already shown through the outgoing path.
			if (event.message != null && channel.equals(event.message.channel)) {
				if (!event.message.sender.id.equals(PreferencesStore.getInstance().getUserInfo().id)) {
					buildInMessage(event.message);
				}
			}
		}
	};

	private Subscription<SmoothListEvent> smoothListEventSubscription = new Subscription<SmoothListEvent>() {
		@Override
		public void handleMessage(SmoothListEvent event) {
			rv.smoothScrollToPosition(0);
		}
	};

	private Subscription<MessageOutEvent> messageOutEventSubscription = new Subscription<MessageOutEvent>() {
		@Override
		public void handleMessage(MessageOutEvent event) {
			// When the event carries the sent message, it replaces the placeholder with the same
			// unique_id at the same index, with loading cleared and typed as outgoing.
			if (event.message != null) {
				for (Object object : dataList) {
					if (object instanceof ConversationMessage) {
						if (!StringUtils.isEmpty(((ConversationMessage) object).unique_id)) {
							if (((ConversationMessage) object).unique_id.equals(event.message.unique_id)) {
								int oldIndex = dataList.indexOf(object);
								dataList.remove(oldIndex);
								event.message.loading = false;
								event.message.setMessageType("out_message");
								dataList.add(oldIndex, event.message);
								mAdapter.notifyItemChanged(oldIndex);
							}
						}
					}
				}
			}

			// When the event carries only uniqueId, the matching placeholder stays in place but is
			// marked failed and no longer loading; both blocks can run for one event.
			if (!StringUtils.isEmpty(event.uniqueId)) {
				for (Object object : dataList) {
					if (object instanceof ConversationMessage) {
						if (!StringUtils.isEmpty(((ConversationMessage) object).unique_id)) {
							if (((ConversationMessage) object).unique_id.equals(event.uniqueId)) {
								int position = dataList.indexOf(object);
								((ConversationMessage) object).loading = false;
								((ConversationMessage) object).failed = true;
								mAdapter.notifyItemChanged(position);
							}
						}
					}
				}
			}
		}
	};

	private Subscription<LoadAttachmentEvent> loadAttachmentEventSubscription = new Subscription<LoadAttachmentEvent>() {
		@Override
		public void handleMessage(LoadAttachmentEvent event) {
			// The position is an index into dataList and must be in range, or get throws before
			// the row is refreshed.
			int position = event.position;
			if (dataList.get(position) != null) {
				mAdapter.notifyItemChanged(position);
			}
		}
	};

	/**
	 * Playback state shared by audioClick, the player's handler and onPause; play is the icon of
	 * the row whose clip was tapped last.
	 */
	private String audioPath;
	private AudioPlayer audioPlayer;
	private boolean isPlaying = false;
	int duration;
	private ImageView play;

	/**
	 * Tapping another clip while one plays stops the old one, then the second block starts the new
	 * one. Tapping the playing clip just stops it. A gray icon marks playing and a black icon
	 * marks idle.
	 */
	private View.OnClickListener audioClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String path = (String) v.getTag(R.id.icc_tag_audio_path);
			if (isPlaying) {
				if (!audioPath.equals(path)) {
					play.clearColorFilter();
					play.setColorFilter(getContext().getResources().getColor(R.color.black));
					audioPlayer.pause();
					audioPlayer.stop();
					isPlaying = false;
				}
			}
			audioPath = path;
			// The duration tag must be an Integer; a missing tag fails on unboxing.
			duration = (int) v.getTag(R.id.icc_tag_audio_duration);
			RelativeLayout audio = (RelativeLayout) v;
			play = audio.findViewById(R.id.iv_audio_play);
			if (!StringUtils.isEmpty(path)) {
				if (!isPlaying) {
					play.clearColorFilter();
					play.setColorFilter(getContext().getResources().getColor(R.color.gray));
					initAudio();
					audioPlayer.playUrl(path);
					isPlaying = true;
				} else {
					play.clearColorFilter();
					play.setColorFilter(getContext().getResources().getColor(R.color.black));
					audioPlayer.pause();
					audioPlayer.stop();
					isPlaying = false;
				}
			}
		}
	};

	/**
	 * Only pauses and clears the flag; it neither stops the player nor resets the icon.
	 */
	private void resolveResetPlay() {
		if (isPlaying) {
			isPlaying = false;
			audioPlayer.pause();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops any clip that is still playing when the fragment pauses.
		if (isPlaying) {
			audioPlayer.pause();
			audioPlayer.stop();
		}
	}

	/**
	 * Each new playback gets a fresh AudioPlayer after stopping any current one; its handler runs
	 * on the main thread and updates the shared playback state.
	 */
	private void initAudio() {
		if (isPlaying) {
			audioPlayer.pause();
			audioPlayer.stop();
		}
		audioPlayer = new AudioPlayer(getActivity(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0:
						// playback finished: reset the play icon
						isPlaying = false;
						play.clearColorFilter();
						play.setColorFilter(getContext().getResources().getColor(R.color.black));
						break;
					case 1:
						// Message 1 carries an int payload that is read and not used.
						int time = (int) msg.obj;
						break;
					case 2:
						// Message 2 overwrites the duration read from the row tag with the value
						// the player reports.
						duration = (int) msg.obj;
						break;
					case -28:
						resolveResetPlay();
						break;
					default:
						break;
				}
			}
		});
	}
}
