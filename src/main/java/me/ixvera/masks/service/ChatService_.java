/*
 * Wires and dispatches the service actions. onCreate fills xmpp before the parent's setup runs.
 * onHandleIntent matches the intent action against the ACTION_ constants, reads arguments from the
 * extras under the *_EXTRA keys and calls the matching ChatService method. IntentBuilder_ builds
 * those intents using the same literal strings, so an action or key renamed on one side must
 * change on the other. An unmatched or null action does nothing. Actions that take arguments are
 * skipped when the intent has no extras bundle.
 */
package me.ixvera.masks.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import me.ixvera.masks.BatchQueue;
import me.ixvera.masks.data.Chat;

public final class ChatService_ extends ChatService {

	/**
	 * Extra keys that onHandleIntent reads; IntentBuilder_ writes the same strings as literals.
	 */
	public final static String USER_ID_EXTRA = "userId";
	public final static String SESSION_ID_EXTRA = "sessionId";
	public final static String CHAT_EXTRA = "chat";
	public final static String ID_EXTRA = "";
	public final static String B_QUEUE_EXTRA = "bQueue";
	/**
	 * Action names that onHandleIntent compares with Intent.getAction(); each is set by the
	 * builder method of the same name.
	 */
	public final static String ACTION_POST_UB_BLOCK = "postUbBlock";
	public final static String ACTION_DO_DISCONNECT = "doDisconnect";
	public final static String ACTION_SEND_PACKET = "sendPacket";
	public final static String ACTION_GET_LAST_TOPIC_TIME_SERVICE = "getLastTopicTimeService";
	public final static String ACTION_GET_CHARM_INFO_SERVICE = "getCharmInfoService";
	public final static String ACTION_INIT_XMPP = "";
	public final static String ACTION_BATCH_QUEUE = "batchQueue";
	public final static String ACTION_DO_PING = "doPing";
	public final static String ACTION_POST_UN_BLOCK_REQUEST = "postUnBlockRequest";
	public final static String ACTION_GET_TOPIC_DELETE_BY_ID = "getTopicDeleteById";
	public final static String ACTION_SYNC_CONTACT = "syncContact";

	public static IntentBuilder_ intent(Context context) {
		return new IntentBuilder_(context);
	}

	public static IntentBuilder_ intent(Fragment supportFragment) {
		return new IntentBuilder_(supportFragment);
	}

	private void init_() {
		// Runs before super.onCreate, so the field is set before the parent's setup and before any
		// intent is handled.
		xmpp = XMPP_.getInstance_(this);
	}

	@Override
	public void onCreate() {
		init_();
		super.onCreate();
	}

	@Override
	public void onHandleIntent(Intent intent) {
		// The parent's empty handler runs first, then exactly one branch of the chain below
		// handles the action.
		super.onHandleIntent(intent);
		String action = intent.getAction();
		if (ACTION_POST_UB_BLOCK.equals(action)) {
			final Bundle extras_ = intent.getExtras();
			if (extras_ != null) {
				// A missing key reads as 0 for the user id and null for the session id.
				final long userId = extras_.getLong("userId");
				final String sessionId = extras_.getString("sessionId");
				super.postUbBlock(userId, sessionId);
			}
		} else {
			if (ACTION_DO_DISCONNECT.equals(action)) {
				super.doDisconnect();
			} else {
				if (ACTION_SEND_PACKET.equals(action)) {
					final Bundle extras_ = intent.getExtras();
					if (extras_ != null) {
						// The Chat that IntentBuilder_.chat stored is read back through
						// getSerializable and cast.
						final Chat chat = ((Chat) extras_.getSerializable("chat"));
						super.sendPacket(chat);
					}
				} else {
					if (ACTION_GET_LAST_TOPIC_TIME_SERVICE.equals(action)) {
						// Static actions are called on ChatService directly and use no instance
						// state.
						ChatService.getLastTopicTimeService();
					} else {
						if (ACTION_GET_CHARM_INFO_SERVICE.equals(action)) {
							ChatService.getCharmInfoService();
						} else {
							if (ACTION_INIT_XMPP.equals(action)) {
								super.initXMPP();
							} else {
								if (ACTION_BATCH_QUEUE.equals(action)) {
									final Bundle extras_ = intent.getExtras();
									if (extras_ != null) {
										// The queue is read back the same way and run by
										// batchQueue.
										final BatchQueue bQueue = ((BatchQueue) extras_.getSerializable("bQueue"));
										super.batchQueue(bQueue);
									}
								} else {
									if (ACTION_DO_PING.equals(action)) {
										super.doPing();
									} else {
										if (ACTION_POST_UN_BLOCK_REQUEST.equals(action)) {
											final Bundle extras_ = intent.getExtras();
											if (extras_ != null) {
												final long userId = extras_.getLong("userId");
												// A null session id here makes postUnBlockRequest
												// look the session up from stored messages.
												final String sessionId = extras_.getString("sessionId");
												super.postUnBlockRequest(userId, sessionId);
											}
										} else {
											if (ACTION_GET_TOPIC_DELETE_BY_ID.equals(action)) {
												final Bundle extras_ = intent.getExtras();
												if (extras_ != null) {
													// Reads the id under the same key that
													// IntentBuilder_.id writes, so the two must change
													// together.
													final long sysId = extras_.getLong("");
													ChatService.getTopicDeleteById(sysId);
												}
											} else {
												// Last branch, so any other action falls through
												// with nothing done.
												if (ACTION_SYNC_CONTACT.equals(action)) {
													super.syncContact();
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Fluent builder: each action method sets the action and its extras on one intent. start()
	 * sends the intent through startService, and get() returns it for callers that send it
	 * themselves.
	 */
	public static class IntentBuilder_ {

		private Context context_;
		private final Intent intent_;
		private Fragment fragmentSupport_;

		public IntentBuilder_(Context context) {
			context_ = context;
			intent_ = new Intent(context, ChatService_.class);
		}

		public IntentBuilder_(Fragment fragment) {
			fragmentSupport_ = fragment;
			// The fragment must be attached, because the intent is built from its host activity.
			context_ = fragment.getActivity();
			intent_ = new Intent(context_, ChatService_.class);
		}

		public Intent get() {
			return intent_;
		}

		public IntentBuilder_ flags(int flags) {
			// setFlags replaces any flags set earlier instead of adding to them.
			intent_.setFlags(flags);
			return this;
		}

		public ComponentName start() {
			// Returns the started component, or null when no matching service is found.
			return context_.startService(intent_);
		}

		public boolean stop() {
			return context_.stopService(intent_);
		}

		public IntentBuilder_ postUbBlock(long userId, String sessionId) {
			// Only the last action set on a builder is kept, but extras accumulate. For example,
			// sendPacket followed by batchQueue sends action batchQueue with an unused chat extra.
			intent_.setAction("postUbBlock");
			userId(userId);
			sessionId(sessionId);
			return this;
		}

		public IntentBuilder_ userId(long userId) {
			intent_.putExtra("userId", userId);
			return this;
		}

		public IntentBuilder_ sessionId(String sessionId) {
			intent_.putExtra("sessionId", sessionId);
			return this;
		}

		public IntentBuilder_ doDisconnect() {
			intent_.setAction("doDisconnect");
			return this;
		}

		public IntentBuilder_ sendPacket(Chat chat) {
			// The chat is stored under the key that the sendPacket branch of onHandleIntent reads.
			intent_.setAction("sendPacket");
			chat(chat);
			return this;
		}

		public IntentBuilder_ chat(Chat chat) {
			intent_.putExtra("chat", chat);
			return this;
		}

		public IntentBuilder_ getLastTopicTimeService() {
			intent_.setAction("getLastTopicTimeService");
			return this;
		}

		public IntentBuilder_ getCharmInfoService() {
			intent_.setAction("getCharmInfoService");
			return this;
		}

		public IntentBuilder_ initXMPP() {
			intent_.setAction("");
			return this;
		}

		public IntentBuilder_ batchQueue(BatchQueue bQueue) {
			// The queue travels as an extra, so it is serialized into the intent and rebuilt on
			// the service side.
			intent_.setAction("batchQueue");
			bQueue(bQueue);
			return this;
		}

		public IntentBuilder_ bQueue(BatchQueue bQueue) {
			intent_.putExtra("bQueue", bQueue);
			return this;
		}

		public IntentBuilder_ doPing() {
			intent_.setAction("doPing");
			return this;
		}

		public IntentBuilder_ postUnBlockRequest(long userId, String sessionId) {
			// sessionId may be null; the service then uses this user's latest stored session.
			intent_.setAction("postUnBlockRequest");
			userId(userId);
			sessionId(sessionId);
			return this;
		}

		public IntentBuilder_ getTopicDeleteById(long sysId) {
			intent_.setAction("getTopicDeleteById");
			// The topic id is stored under the key that the getTopicDeleteById branch reads.
			id(sysId);
			return this;
		}

		public IntentBuilder_ id(long sysId) {
			intent_.putExtra("", sysId);
			return this;
		}

		public IntentBuilder_ syncContact() {
			intent_.setAction("syncContact");
			return this;
		}
	}
}
