/*
 * Lets the user write a topic under a random nickname and background color, then send it after
 * choosing an option in a dialog. AfterViews restores any draft from the TextHolder preferences
 * and wires up hint clearing, the 128-character cap and keyboard detection. Each dialog option
 * sets topicType and continueTime and calls doCreateTopic, which calls TopicAPI off the UI thread
 * and hands the reply to createResult on the UI thread. On success createResult posts a
 * TopicCreateEvent on Consts.BUS, clears first and finishes; finish keeps or wipes the draft
 * according to first and always opens TopicListActivity_.
 */
package me.ixvera.masks.friends.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.activity.BaseActivity;
import me.ixvera.masks.api.TopicAPI;
import me.ixvera.masks.data.Topic;
import me.ixvera.masks.event.TopicCreateEvent;
import me.ixvera.masks.utils.LogHelper;
import me.ixvera.masks.utils.NetUtil;
import me.ixvera.masks.utils.RandomUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.log4j.Logger;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
@EActivity(R.layout.create_topic)
public class CreateTopicActivity extends BaseActivity {

	private final Logger log = LogHelper.getLogger(CreateTopicActivity.class);

	@ViewById
	ImageView btn_back, btn_create;
	@ViewById
	EditText edit_descripte;
	@ViewById
	TextView nickname;
	@ViewById
	ProgressBar progress_bar;
	@ViewById
	RelativeLayout background;
	@ViewById
	View hide_with_input;
    @ViewById
    LinearLayout root_layout;

	View.OnFocusChangeListener onFocusAutoClearHintListener;
	/**
	 * Random color string chosen once in AfterViews; it paints the background and becomes
	 * topic.background, so it must be a form Color.parseColor accepts.
	 */
	String color;
	/**
	 * Stays true until a create succeeds; finish reads it to choose between saving the typed text
	 * as a draft and wiping the draft.
	 */
	Boolean first = true;
    private Dialog dialog;

    SharedPreferences holder;
    SharedPreferences.Editor editHolder;
  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@AfterViews
	void AfterViews() {
		log.info("CreateTopicActivity buildView !");
        holder = getSharedPreferences("TextHolder",
                Activity.MODE_PRIVATE);
        editHolder = holder.edit();

		nickname.setText(RandomUtil.randomNickName());
		color = RandomUtil.randomColor();
		String text = holder.getString("holder", "");
        // A blank or whitespace-only draft is ignored; a real one is restored and the whole
        // preference file is cleared, so the draft survives only if finish writes it back.
        if(text!=null &&text.trim().length()>0){
            edit_descripte.setText(text);
            editHolder.clear().commit();
        }


		background.setBackgroundColor(Color.parseColor(color));
		nickname.setTextColor(this.getBaseContext().getResources()
				.getColor(R.color.white_bg));
		// Moves the hint into the view's tag on focus and back again on blur, so the field needs a
		// hint in the layout, because getHint().toString() runs on first focus.
		onFocusAutoClearHintListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText textView = (EditText) v;
				if (hasFocus) {
					String hint = textView.getHint().toString();
					textView.setTag(hint);
					textView.setHint("");
				} else {
					String hint = textView.getTag().toString();
					textView.setHint(hint);
				}
			}
		};
		edit_descripte.setOnFocusChangeListener(onFocusAutoClearHintListener);
		edit_descripte.addTextChangedListener(descripteListener);

        final View activityRootView = findViewById(R.id.root_layout);
        // After each layout pass, compares the window root's height with this layout's height;
        // e.g. a 1920 root and a 1100 layout give 820, which is above 100, so hide_with_input goes
        // GONE.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    private int preHeight = 0;
                    @Override
                    public void onGlobalLayout() {
                        int heightDiff = activityRootView.getRootView().getHeight()
                                - activityRootView.getHeight();
                        System.out.println("height differ = "+heightDiff);
                        if (preHeight != heightDiff) {
                            preHeight = heightDiff;
                            // a large height difference means the soft keyboard is showing
                            if (heightDiff > 100) {
                                hide_with_input.setVisibility(View.GONE);
                            } else {
                                hide_with_input.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
	}

	/**
	 * Runs on an AndroidAnnotations background thread so the TopicAPI request does not block the
	 * UI; any exception it throws goes to createError, while createResult is queued onto the UI
	 * thread.
	 */
	@Background
	protected void doCreateTopic(Topic topic) {
		log.info("CreateTopicActivity doCreateTopic !");
		try {
			JSONObject json = TopicAPI.createTopic(topic);
            createResult(json);
		} catch (Exception e) {
			createError();
		}

	}

	@UiThread
	void createError() {
		Toast.makeText(getBaseContext(), "创建话题失败 ", Toast.LENGTH_SHORT).show();
		progress_bar.setVisibility(View.GONE);
	}

	@UiThread
	protected void createResult(JSONObject jo) {
		log.info("CreateTopicActivity createResult 创建话题后的操作 !");
		try {
			// Only a non-null reply whose state reads as the int 0 counts as success; e.g. state 1
			// or a missing state takes the else branch, and a state that can't be read as an int
			// throws into the catch.
			if (jo!=null&&jo.has("state") && jo.getInt("state")==0) {
				edit_descripte.setText("");
				JSONObject topicJo = jo.getJSONObject("topic");
				Topic topic = TopicAPI.jsonObjectToTopic(topicJo);
				// Building the event already calls DAOBase.createOrUpdate on the topic, here on
				// the UI thread, before the bus delivers it.
				Consts.BUS.post(new TopicCreateEvent(topic));
				// Cleared before the finish call below so that finish takes the wipe branch rather
				// than the save branch.
				first = false;
				progress_bar.setVisibility(View.GONE);
				finish();
			} else {
				Toast.makeText(getBaseContext(), "创建话题失败 ", Toast.LENGTH_SHORT)
						.show();
				progress_bar.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), "创建话题失败 ", Toast.LENGTH_SHORT)
					.show();
			progress_bar.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	/**
	 * Caps the description at 128 characters; onTextChanged stores the new text in temp before
	 * afterTextChanged checks its length.
	 */
	TextWatcher descripteListener = new TextWatcher() {
		private CharSequence temp;
		private int selectionStart;
		private int selectionEnd;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			int remaining = 128 - s.length();
			selectionStart = edit_descripte.getSelectionStart();
			selectionEnd = edit_descripte.getSelectionEnd();
			// Past 128 characters, deletes the character just before the cursor (the one just
			// typed when typing at the cursor), writes the text back and puts the cursor at the
			// old selection end.
			if (temp.length() > 128) {
				s.delete(selectionStart - 1, selectionEnd);
				int tempSelection = selectionEnd;
				edit_descripte.setText(s);
				edit_descripte.setSelection(tempSelection);
			}

		}
	};
/**
 *
 * 返回
 */
	@Override
	public void finish() {
		log.info("CreateTopicActivity finish  !");
        // first is cleared once the topic is created; after that, leaving wipes the draft instead
        // of saving the trimmed text.
        if(!first){
            editHolder.putString("holder", "");
            editHolder.commit();
        }else if(first){
            editHolder.putString("holder", edit_descripte.getText().toString().trim());
            editHolder.commit();
        }

        // Each call, from btn_back or from createResult, starts TopicListActivity_ with topicId 0
        // in a new task before closing this screen.
        Intent intent = new Intent(this, TopicListActivity_.class);
		intent.putExtra("topicId",0L);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		super.finish();
	}

	/**
	 * Bound by name to the btn_back view; goes through finish so the draft handling there runs.
	 */
	@Click
	void btn_back() {
		finish();
	}

	@SuppressLint("NewApi")
	@Click
	void btn_create() {
		log.info("CreateTopicActivity btn_create 点击创建按钮 !");
		// Stops early with a toast when NetUtil reports no connection, before any dialog or Topic
		// is made.
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！网络连接异常喲 ",
					Toast.LENGTH_SHORT).show();
			return;
		}
		String descripte = edit_descripte.getText().toString().trim();
		if ("".equals(descripte)) {
			Toast.makeText(getBaseContext(), "说点什么吧 ", Toast.LENGTH_SHORT)
					.show();
		} else {
			// Final so the dialog listeners below can share it; each option fills topicType and,
			// for timed options, continueTime on this same object.
			final Topic topic = new Topic();
			topic.background = color;
			topic.creator = Globals.userId;
			topic.descripte = descripte;
			topic.nickname = nickname.getText().toString().trim();
            Log.v("CreateTopicActivity", "creater=" + Globals.userId + " desc=" + descripte + " nickname=" + topic.nickname);
            dialog = new Dialog(this, R.style.Theme_CustomDialog);
            RelativeLayout rl_view = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.send_pop_dialog, null);
            dialog.setContentView(rl_view);
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);
            dialog.show();
            TextView deblock_no = (TextView) rl_view.findViewById(R.id.deblock_no);
            TextView deblock_6 = (TextView) rl_view.findViewById(R.id.deblock_6);
            // deblock_6 starts GONE, so only deblock_no, deblock_24 and cancel can be tapped in
            // the dialog as shown.
            deblock_6.setVisibility(View.GONE);
            TextView deblock_24 = (TextView) rl_view.findViewById(R.id.deblock_24);
            TextView cancel = (TextView) rl_view.findViewById(R.id.tv_cancel_btn);
            deblock_no.setOnClickListener(new View.OnClickListener() {
                // havaClick lets each option start the request at most once, even if it is tapped
                // again before the dialog closes.
                private boolean havaClick = false;
                @Override
                public void onClick(View v) {
                    if(!havaClick){
                        havaClick = true;
                        progress_bar.setVisibility(View.VISIBLE);
                        // Type 0 sets no continueTime, so the Topic keeps whatever value that
                        // field already holds.
                        topic.topicType = 0;
                        doCreateTopic(topic);
                        dialog.dismiss();

                    }

                }
            });
            deblock_6.setOnClickListener(new View.OnClickListener() {
                private boolean havaClick = false;
                @Override
                public void onClick(View v) {
                    if(!havaClick){
                        havaClick = true;
                        progress_bar.setVisibility(View.VISIBLE);
                        topic.topicType = 1;
                        topic.continueTime = 6;
                        doCreateTopic(topic);
                        dialog.dismiss();

                    }

                }
            });
            deblock_24.setOnClickListener(new View.OnClickListener() {
                private boolean havaClick = false;
                @Override
                public void onClick(View v) {
                    if(!havaClick){
                        havaClick = true;
                        progress_bar.setVisibility(View.VISIBLE);
                        topic.topicType = 1;
                        topic.continueTime = 24;
                        doCreateTopic(topic);
                        dialog.dismiss();
                    }

                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only closes the dialog; the Topic is dropped and no request is made.
                    dialog.dismiss();

                }
            });
		}
	}
}
