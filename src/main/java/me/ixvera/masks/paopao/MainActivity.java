/*
 * Drives a bubble screen where five bubble views drift from below the window to random points
 * above its top on linear ObjectAnimators, and each is recycled to the bottom when it finishes
 * above the screen. Tapping a bubble pauses all animators, shows a loading indicator and fetches a
 * bubble on a background thread, then shows a message or no-message panel that grows out of the
 * tap point. Closing a panel, pressing Back, or returning to the screen resumes the bubbles from
 * their saved positions for their remaining time. Pause and resume share startPostions,
 * endPostions, PPSENDTIME and ppAnis, all indexed by bubble, plus the isPause flag, while
 * CLICKABILE blocks a second action until a panel closes or the activity resumes.
 */
package me.ixvera.masks.paopao;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import me.ixvera.masks.BaseApplication;
import me.ixvera.masks.R;
import me.ixvera.masks.activity.BaseActivity;
import me.ixvera.masks.activity.TabsMainActivity_;
import me.ixvera.masks.dao.MsgDAO;
import me.ixvera.masks.event.ReFreshBubbleUnreadNum;
import me.ixvera.masks.paopao.view.PPEmptyView;
import me.ixvera.masks.paopao.view.PPFlyView;
import me.ixvera.masks.paopao.view.PPFragmentNoMessageView;
import me.ixvera.masks.paopao.view.PPFragmentOpenView;
import me.ixvera.masks.paopao.view.PPView;
import me.ixvera.masks.utils.LogHelper;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.apache.log4j.Logger;

@EActivity
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("HandlerLeak")
public class MainActivity extends BaseActivity implements Animator.AnimatorListener {
	private PPFlyView ppWillSendView;
	TranslateAnimation animation;
	private ImageView image;
	private TextView msgUnreadNum;//消息未读提醒控件
	private Drawable msgUnreadBg;//提醒控件原有的背景
	Bubble bubble;
	RelativeLayout rl;
	private ImageView down_load_text_imv;
	Animation anim,animout,downtextanim;
	long time;
	Boolean first;
	long timepre;
	/**
	 * Static flags read in onResume: isRestartAni asks it to resume paused bubbles, isCreate asks
	 * it to play the blow animation; both are cleared once acted on and again in finish.
	 */
	public static boolean  isCreate=false,isRestartAni=false;
	static	int i=0;
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler{
	}
	/**
	 * On any message, clears Parameter.isblow and moves image 480 px up and a random 0–319 px to
	 * the right over 2 s.
	 */
	MyHandler r=new MyHandler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Parameter.isblow = false;
			int px = new Random().nextInt(320);
			animation = new TranslateAnimation(0, px, 0, -480);
			animation.setDuration(2000);
			image.startAnimation(animation);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		//取消气泡动画
		isRestartAni = true;
		stopPPAni();
	}
	
	@Override
	protected void onResume() {
		log.info("MainActivity PP onResume");

		if(ppEmptyView!=null){
			ppEmptyView.setVisibility(View.INVISIBLE);
		}
		//重新开始动画
		if(isRestartAni){
			isRestartAni = false;

			restartPPAni();
		}
		//吹泡泡
		if(isCreate){
			isCreate = false;

			blowAni();
		}
		//可以点击
		CLICKABILE = true;
		//气泡未读消息提醒
		initBubbleUnread();

		//如果提示框不是空也不显示
		noMessageView.setVisibility(View.GONE);
		openView.setVisibility(View.GONE);

		//白天黑夜切换
		if(isDay()!=isDay){
			log.info("MainActivity PP 白天黑夜北京切换");
			isDay = isDay();
			if(isDay){
				cloud.setVisibility(View.VISIBLE);
				pp_bg_day.setVisibility(View.VISIBLE);

				// Going to day stops the star animations and starts the cloud drifting from 500 px
				// to -700 px every 20 s, repeating forever.
				fly_star.getAnimation().cancel();
				pp_star1.getAnimation().cancel();
				pp_star2.getAnimation().cancel();
				pp_star3.getAnimation().cancel();

				TranslateAnimation ani = new TranslateAnimation(500,-700,0,0);
				ani.setDuration(20000);
				ani.setRepeatCount(Animation.INFINITE);
				cloud.startAnimation(ani);
				nightView.setVisibility(View.GONE);
			}else{
				nightView.setVisibility(View.VISIBLE);
				cloud.setVisibility(View.GONE);
				pp_bg_day.setVisibility(View.GONE);
				cloud.getAnimation().cancel();


				Animation flyStarAni = AnimationUtils.loadAnimation(this,R.anim.pp_star_fly);
				fly_star.startAnimation(flyStarAni);
				Animation starAni = AnimationUtils.loadAnimation(this,R.anim.pp_star);
				pp_star1.startAnimation(starAni);
				starAni = AnimationUtils.loadAnimation(this,R.anim.pp_star2);
				pp_star2.startAnimation(starAni);
				starAni = AnimationUtils.loadAnimation(this,R.anim.pp_star3);
				pp_star3.startAnimation(starAni);
			}
		}
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log.info("MainActivity PP onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		first=true;
		rl=(RelativeLayout) findViewById(R.id.hello_baby);
		anim=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.trans);
		animout=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.transout);
		image = (ImageView) findViewById(R.id.imageView1);
		msgUnreadNum = (TextView)findViewById(R.id.msgUnreadNum);
		// The original badge background is kept because initBubbleUnread replaces it with a
		// drawable for counts of 100 or more and must restore it for smaller counts.
		msgUnreadBg = msgUnreadNum.getBackground();

		ppEmptyView = (PPEmptyView)findViewById(R.id.pp20);
		ppWillSendView = (PPFlyView)findViewById(R.id.pp10);
		noMessageView = (PPFragmentNoMessageView)findViewById(R.id.pp_namessage_view);
		openView = (PPFragmentOpenView)findViewById(R.id.pp_open_view);
		ppMessageTextView = (TextView)findViewById(R.id.pp_open_message);
		pp_open_name = (TextView)findViewById(R.id.pp_open_name);
		pp_create_message = (TextView)findViewById(R.id.pp_create_message);

		text_layout = (RelativeLayout)findViewById(R.id.text_layout);
		cloud = (ImageView)findViewById(R.id.imageView3);
		pp_bg_day = (ImageView)findViewById(R.id.pp_bg_day);
		nightView = findViewById(R.id.pp_night_view);

		fly_star = (ImageView)findViewById(R.id.pp_fly_star);
		pp_star1 = (ImageView)findViewById(R.id.pp_star1);
		pp_star2 = (ImageView)findViewById(R.id.pp_star2);
		pp_star3 = (ImageView)findViewById(R.id.pp_star3);

		int y = BaseApplication.screenHight;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		// Top margin is 20% of screen height on tall screens and 10% otherwise; for example a
		// height of 1280 gives 256 px and 800 gives 80 px.
		if(y>800){
			params.setMargins(0, y*2/10, 0, 0);
		}else {
			params.setMargins(0, y*1/10, 0, 0);
		}
		text_layout.setLayoutParams(params);

		isDay =isDay();
		if(isDay){
			TranslateAnimation ani = new TranslateAnimation(500,-700,0,0);
			ani.setDuration(20000);
			ani.setRepeatCount(Animation.INFINITE);
			cloud.startAnimation(ani);
			nightView.setVisibility(View.GONE);
		}else{
			cloud.setVisibility(View.GONE);
			pp_bg_day.setVisibility(View.GONE);

			Animation flyStarAni = AnimationUtils.loadAnimation(this,R.anim.pp_star_fly);
			fly_star.startAnimation(flyStarAni);
			Animation starAni = AnimationUtils.loadAnimation(this,R.anim.pp_star);
			pp_star1.startAnimation(starAni);
			starAni = AnimationUtils.loadAnimation(this,R.anim.pp_star2);
			pp_star2.startAnimation(starAni);
			starAni = AnimationUtils.loadAnimation(this,R.anim.pp_star3);
			pp_star3.startAnimation(starAni);
		}

		// Exactly five bubbles; every loop in this class assumes this size for pps, ppAnis and
		// PPSENDTIME.
		pps = new PPView[5];
		ppAnimations = new Animation[5];
		pps[0] = (PPView)findViewById(R.id.pp1);
		pps[1] = (PPView)findViewById(R.id.pp2);
		pps[2] = (PPView)findViewById(R.id.pp3);
		pps[3] = (PPView)findViewById(R.id.pp4);
		pps[4] = (PPView)findViewById(R.id.pp5);

		startAni();
	}
	

	/**
	 * 是否白天
	 * @return
	 */
	private boolean isDay(){
		try{
			long nowTime = System.currentTimeMillis();

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat dateFormatAll = new SimpleDateFormat("yyyyMMddHH");

			// Builds today's 06:00 and 18:00 by appending the hour to today's date and parsing
			// with the hour pattern; for example 14:30 lies between them and counts as day, while
			// 18:00 itself and 05:59 count as night.
			long am6 = dateFormatAll.parse(dateFormat.format(nowTime)+"6").getTime();
			long pm6 = dateFormatAll.parse(dateFormat.format(nowTime)+"18").getTime();
			if(nowTime>am6 && nowTime<pm6){
				return true;
			}
		}catch(Exception e){
			log.error("泡泡时间判定出错",e);
		}
		// A parse failure is logged and treated as night.
		return false;
	}
	
	//恢复暂停的泡泡动画
	private void playGoOnAni(){
		// Rebuilds each of the five animators from the position and remaining time saved by
		// stopPPAni.
		for(int i=0;i<5;i++){
			restartPPAni(i);
		}
	}
	
	private int getWindowHeight(){
		DisplayMetrics metric = new DisplayMetrics();   
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);   
		return metric.heightPixels;
	}
	
	private int getWindowWidth(){
		DisplayMetrics metric = new DisplayMetrics();   
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);      
		return metric.widthPixels;
	}
	
	/**
	 * 泡泡会话泡泡点击领取消息，让页面悬停，显示消息框
	 * @param view
	 */
	public synchronized void ppOnClick(View view){
		// The flag together with synchronized lets only one tap start a fetch; it stays false
		// until a panel is closed, Back is pressed, or the activity resumes.
		if(CLICKABILE){
			CLICKABILE = false;
			Log.i("bt", "ppOnClick !");
			init_download_anim();
			
			stopPPAni();

			// The tap point in window coordinates becomes the origin of the panel's opening
			// animation.
			int[] location = new int[2];
			view.getLocationInWindow(location);
			int x = location[0];
			int y = location[1];
			Log.i("getPivotX", x + "");
			Log.i("getPivotY", y + "");
			init_download_anim();
			// Runs on a background thread, so the loading indicator is already showing while the
			// request is pending.
			getBubble(location);	
		}
	}
	//获取气泡
	@Background
	public void getBubble(int[] x_y){
		// A null result shows the no-message panel; otherwise the bubble is stored for reply and
		// the message panel is shown, in both cases after hiding the loading indicator.
		Bubble bubble = PaopaoAPI.getPaopao();
		if(bubble==null){
			clearDownload();
			showNoMessageDialog(x_y);
			return;
		}else{
			clearDownload();
			this.bubble = bubble;
			showMessage(x_y);
		}
	}
	@org.androidannotations.annotations.UiThread
	public void hideCreateView(boolean b){
		// Shows a failure toast only when b is false; true does nothing.
		if(b!=true){
			Toast.makeText(this, "创建泡泡失败，请重新创建", Toast.LENGTH_SHORT).show();
		}
		return;
	}
	
	/**
	 * 返回
	 * @param view
	 */
	public void back(View view){
		finish();
	}
	
	/**
	 * 回复他
	 * @param view
	 */
	public void reply(View view){
		System.out.println("跳转到聊天页");
		// Uses the bubble kept by the last successful getBubble.
		PaopaoAPI.chat(bubble,MainActivity.this);
		
		openView.setVisibility(View.INVISIBLE);
		
		// Bubbles remain stopped while the chat screen is shown and resume in onResume.
		isRestartAni = true;
	}
	
	/**
	 * 查看回复
	 * @param view
	 */
	public void pp_comment(View view){
		if(CLICKABILE){
			CLICKABILE = false;
			stopPPAni();
			// Bubbles are stopped before the list screen opens and resumed on return through
			// onResume.
			isRestartAni = true;
			Intent intent=new Intent(this, BubbleMsgListActivity_.class);
			startActivity(intent);			
		}
	}
	
	/**
	 * 创建泡泡
	 * @param view
	 */
	public void pp_create(View view){
		if(CLICKABILE){
			CLICKABILE = false;
			// The create screen opens only after the send animation on the empty bubble ends, and
			// only then are bubbles stopped.
			final Animation a = AnimationUtils.loadAnimation(this, R.anim.create_ball_send_anim);
			
			a.setAnimationListener(new Animation.AnimationListener() {  
	            @Override
				public void onAnimationStart(Animation animation) { 
	            }  
	  
	            @Override
				public void onAnimationRepeat(Animation animation) {
	            }  
	  
	            @Override
				public void onAnimationEnd(Animation animation) {  
	                if (animation == a) {  
	                	stopPPAni();

	            		isRestartAni = true;
	            		
	                	Intent intent=new Intent(MainActivity.this, BubbleCreateActivity_.class);
	                	MainActivity.this.startActivity(intent);
	                }  
	            }  
	        }); 
			
			ppEmptyView.setVisibility(View.VISIBLE);
			ppEmptyView.startAnimation(a);
		}
	}
	
	/**
	 * 关闭
	 * @param view
	 */
	public void close(View view){
		// Resumes bubbles first; restartPPAni does nothing if they are not paused.
		restartPPAni();
		switch (view.getId()) {
		case R.id.pp_nomessage_close:
			CLICKABILE = true;
			noMessageView.setVisibility(View.GONE);		
		case R.id.pp_open_close:
			CLICKABILE = true;
			openView.setVisibility(View.GONE);	
		}
	}
	
	/**
	 * 吹泡泡
	 * @param view
	 */
	public void blowPP(View view){
		switch (view.getId()) {
		case R.id.open_pp_blow:
			CLICKABILE = true;
			openView.setVisibility(View.INVISIBLE);
			// Hides the open panel, plays the blow animation and resumes the paused bubbles.
			blowAni();
			restartPPAni();
		}
	}
	
	private void blowAni(){
		// The empty bubble is hidden and the bubble about to be sent flies out with balloon_fly.
		ppEmptyView.setVisibility(View.GONE);
		
		ppWillSendView.setVisibility(View.VISIBLE);
		final Animation a = AnimationUtils.loadAnimation(this, R.anim.balloon_fly);
		ppWillSendView.startAnimation(a);
		
		a.setAnimationListener(new Animation.AnimationListener() {  
            @Override
			public void onAnimationStart(Animation animation) {  
            }  
  
            @Override
			public void onAnimationRepeat(Animation animation) {
            }  
  
            @Override
			public void onAnimationEnd(Animation animation) {  
                if (animation == a) {
                	
                }  
            }  
        }); 
	}

	@org.androidannotations.annotations.UiThread
	public void clearDownload(){
		// Needs init_download_anim to have run first, because down_load_text_imv is only assigned
		// there.
		findViewById(R.id.download_ry).setVisibility(View.GONE);
		down_load_text_imv.clearAnimation();
	}
	
	@org.androidannotations.annotations.UiThread
	public void showMessage(int[] x_y){
		// Reads the bubble stored by getBubble, so it is called only after that field is set.
		ppMessageTextView.setText(bubble.msg);
		pp_open_name.setText("-- "+bubble.name+"的泡泡");
		openView.setVisibility(View.VISIBLE);
		
		showPPDialogAni(x_y, openView);
	}
	@org.androidannotations.annotations.UiThread
	public void showNoMessageDialog(int[] x_y){
		noMessageView.setVisibility(View.VISIBLE);
		
		showPPDialogAni(x_y, noMessageView);
	}

	private void showPPDialogAni(int[] x_y,View v){
		// Panel grows from zero size, fades in from 0.2 alpha and slides from 20 px past the tap
		// point to its laid-out place, all over 200 ms.
		ScaleAnimation sa = new ScaleAnimation(0,1,0,1);
		sa.setDuration(200);
		
		AlphaAnimation aa = new AlphaAnimation(0.2f,1);
		aa.setDuration(200);
		
		TranslateAnimation t1 = new TranslateAnimation(x_y[0]+20,0,x_y[1]+20, 0);
		t1.setDuration(200);
		
		// Passing true makes the three parts share one interpolator so they run in step.
		AnimationSet as = new AnimationSet(true);
		as.addAnimation(sa);
		as.addAnimation(t1);
		as.addAnimation(aa);
		
		v.setAnimation(as);
		as.start();
	}
	
	/**有气泡消息的事件，界面显示有新消息提示*/
	@org.androidannotations.annotations.UiThread
	@Subscribe
	public void HaveBubbleUnreadNum(ReFreshBubbleUnreadNum event){
		initBubbleUnread();
	}
	/**气泡消息的未读消息提醒的ui事件*/
	public void initBubbleUnread(){
		// Counts 1–99 show the number on the original background, 100 or more show an empty badge
		// with new_more, and 0 or less hide the badge.
		int msgs=MsgDAO.isHaveBubbleMsg();
		if (msgs>0) {
			msgUnreadNum.setVisibility(View.VISIBLE);
			if (msgs>0&&msgs<100) {
				msgUnreadNum.setText(Integer.toString(msgs));
				msgUnreadNum.setBackgroundDrawable(msgUnreadBg);
			}
			if (msgs>=100) {
				msgUnreadNum.setText(null);
				msgUnreadNum.setBackgroundResource(R.drawable.new_more);
			}
		}else {
			msgUnreadNum.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onAnimationStart(Animator animator) {}
	//泡泡补动画
	@Override
	public void onAnimationEnd(Animator animator) {
		// Skipped while bubbles are paused; otherwise every bubble is checked, not only the one
		// whose animator ended.
		if(isPause){
		}else{
			Log.i("annimation end", "end no pause");
			for(int x=0;x<5;x++){
				int[] location = new int[2];
				pps[x].getLocationOnScreen(location);
				
				// A bubble whose top is more than 150 px above the screen has left it and is sent
				// again from bottom centre to a new random x at -250, with a full 14 s duration.
				if(location[1]<-150){
					int x2 = new Random().nextInt(getWindowWidth());
					// The saved start and end are replaced in place so a later pause and resume
					// uses this new path.
					int[] s = new int[]{getWindowWidth()/2-100, getWindowHeight()};
					startPostions.remove(x);
					startPostions.add(x,s);
					int[] e = new int[]{x2, -250};
					endPostions.remove(x);
					endPostions.add(x,e);
					
					PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("y", s[1], e[1]);  
					PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("x", s[0], e[0]);  
					ObjectAnimator objectanimator = ObjectAnimator.ofPropertyValuesHolder(pps[x], pvhY, pvhX);  
					objectanimator.setDuration(PP_ANI_DURATION);
					ppAnis[x] = objectanimator;
					objectanimator.addListener(MainActivity.this);  
					// A null interpolator makes ObjectAnimator move at constant speed, which the
					// remaining-time arithmetic in stopPPAni relies on.
					objectanimator.setInterpolator(null);
					PPSENDTIME[x] = PP_ANI_DURATION;
					objectanimator.start();
				}
			}
		}
	}
	@Override
	public void onAnimationCancel(Animator animator) {}
	@Override
	public void onAnimationRepeat(Animator animator) {}

	private boolean isDay;

	//按下时的纵坐标
	private float  evY;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			time=System.currentTimeMillis();
			evY=event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a downward drag of more than 10 px shows the hint layout, once while it is
			// hidden. It is shown again only if more than 2 s have passed since it was last
			// hidden, or on the first drag.
			if ((event.getY()-evY)>10) {
				if ((time-timepre>2000||first)&&rl.getVisibility()!=View.VISIBLE) {
					rl.setVisibility(View.VISIBLE);
					rl.startAnimation(anim);
					disapear();
					first=false;
				}
				// A touch that began less than 2 s after the last hide stops any running hint
				// animation.
				if (time-timepre<2000) {
					rl.clearAnimation();
				}
			}
			break;
		}
		return true;
	}
	void disapear(){
		// The Timer runs on its own thread, so hiding after 5 s goes through the handler to reach
		// the UI thread; the Timer is then cancelled so its thread ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
				timer.cancel();
			}
		}, 5000);
	}
	//set handler
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Only message 1, sent by disapear's timer, plays the fade-out animation; any message
			// hides the layout.
			if (msg.what==1) {
				rl.startAnimation(animout);
			}
			rl.setVisibility(View.GONE);
			// Records the hide time that onTouchEvent's 2-second gate compares against.
			timepre=System.currentTimeMillis();
		}};

		@Override
		protected void onStop() {
			super.onStop();
			// Stops the hint animation so it does not keep running while the activity is not
			// visible.
			rl.clearAnimation();
		};

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if(keyCode == KeyEvent.KEYCODE_BACK){
				// Back closes whichever panel is showing, resumes the bubbles and re-enables taps,
				// consuming the key; with no panel it falls through to the default, which calls
				// finish.
				if(noMessageView.getVisibility()==View.VISIBLE){
					noMessageView.setVisibility(View.INVISIBLE);
					CLICKABILE = true;
					restartPPAni();
					return true;
				}else if(openView.getVisibility()==View.VISIBLE){
					openView.setVisibility(View.INVISIBLE);
					restartPPAni();
					CLICKABILE = true;
					return true;
				}
			}
			return super.onKeyDown(keyCode, event);
		}

		@Override
		public void finish() {
			// Static flags are cleared so a later instance of this activity neither resumes nor
			// blows bubbles from this run's state.
			isRestartAni = false;
			isCreate = false;

			// Leaving always returns to the tabs screen by starting it before finishing.
			Intent intent = new Intent(this,TabsMainActivity_.class);
			startActivity(intent);
			super.finish();
		}

		private PPEmptyView ppEmptyView;
		private PPView[] pps ;
		Animation[] ppAnimations;
		/**
		 * Current animator of each bubble; stopPPAni reads its play time and cancels it, and
		 * restartPPAni replaces it.
		 */
		ObjectAnimator[] ppAnis = new ObjectAnimator[5];
		
		private PPFragmentNoMessageView noMessageView = null;
		private PPFragmentOpenView openView = null;
		private TextView ppMessageTextView = null;
		private TextView pp_open_name = null;
		private TextView pp_create_message = null;
		private RelativeLayout text_layout = null;

		/**
		 * Per-bubble start and end points in pixels, filled at index i by startAniUI and then
		 * replaced in place by onAnimationEnd and stopPPAni.
		 */
		ArrayList<int[]> startPostions = new ArrayList<int[]>();
		ArrayList<int[]> endPostions = new ArrayList<int[]>();
		ImageView cloud = null;
		ImageView pp_bg_day = null;
		View nightView = null;
		ImageView fly_star = null;
		ImageView pp_star1 = null;
		ImageView pp_star2 = null;
		ImageView pp_star3 = null;

		private Logger log = LogHelper.getLogger(MainActivity.class);
		/**
		 * 泡泡出去的动画显示
		 */
		void startAni(){
			log.info("MainActivity PP 泡泡动画初始化");
			for(int ani=0;ani<5;ani++){
				startAniUI(ani);
			}
		}

		@org.androidannotations.annotations.UiThread
		void startAniUI(int i){
			int x1 = new Random().nextInt(getWindowWidth());
			int x2 = new Random().nextInt(getWindowWidth());

			// Bubbles start at the same x but are stacked below the window by a sixth of its
			// height each; for example with height 1920, bubble 3 starts at y 2880.
			int[] s = new int[]{getWindowWidth()/2-100, getWindowHeight()+getWindowHeight()*i/6}; 
			startPostions.add(i,s);
			
			int[] e = new int[]{x2, -250};
			endPostions.add(i,e);

			PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("y", s[1], e[1]);  
			PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("x", s[0], e[0]);  

			ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(pps[i], pvhY, pvhX);  
			// Longer paths get longer durations so speeds stay close: bubble i runs 14000 + 2000·i
			// ms, so bubble 3 runs 20000 ms.
			animator.setDuration(PPSENDTIME[i]+(long)(i*2000));

			ppAnis[i] = animator;

			animator.addListener(MainActivity.this);  
			animator.setInterpolator(null);
			// The stored duration must match the animator's, because stopPPAni subtracts the
			// elapsed play time from it.
			PPSENDTIME[i] = PPSENDTIME[i]+(long)(i*2000);
			animator.start();
		}

		/**
		 * Full travel time, in milliseconds, of a recycled bubble.
		 */
		private long PP_ANI_DURATION = 14000;
		/**
		 * Remaining travel time per bubble; it starts at the full time, is lengthened per bubble
		 * by startAniUI, and is reduced on each pause.
		 */
		private long[] PPSENDTIME = {PP_ANI_DURATION,PP_ANI_DURATION,PP_ANI_DURATION,PP_ANI_DURATION,PP_ANI_DURATION};
		/**
		 * True between stopPPAni and restartPPAni; guards both so repeated calls do not
		 * double-subtract time or rebuild animators twice.
		 */
		private boolean isPause = false;
		//停止泡泡动画
		public void stopPPAni(){
			log.info("MainActivity PP 泡泡动画停止");
			// A second stop while already paused changes nothing.
			if(isPause){

			}else{
				for(int i=0;i<pps.length;i++){
					int[] location = new int[2]; 
					pps[i].getLocationOnScreen(location);

					Rect rect = new Rect();
					Window win = getWindow();
					win.getDecorView().getWindowVisibleDisplayFrame(rect);
					int statusBarHeight = rect.top;

					// Screen position is shifted up by the status bar height so it matches the
					// coordinates the animators use.
					location[1]-=statusBarHeight;

					startPostions.remove(i);
					startPostions.add(i,location);
					
					// Remaining time shrinks by the time played; for example a 14000 ms bubble
					// paused after 5000 ms resumes for 9000 ms.
					PPSENDTIME[i] = PPSENDTIME[i] - ppAnis[i].getCurrentPlayTime();


					System.out.println("动画停止：泡泡"+i+"结束位置："+location[0]+"  "+location[1]);

					ppAnis[i].cancel();
				}
				isPause = true;
			}
		}
		//继续泡泡动画
		public void restartPPAni(){
			log.info("MainActivity PP 泡泡动画继续");
			// Only a paused set of bubbles is rebuilt, so calling this without a prior stop does
			// nothing.
			if(isPause){
				isPause = false;
				playGoOnAni();
			}
		}

		/**
		 * Gate shared by bubble taps, pp_comment and pp_create; cleared when an action starts and
		 * set again by close, blowPP, Back and onResume.
		 */
		private boolean CLICKABILE = true;
		public void restartPPAni(int i){	
			// The old animator is cancelled before being replaced, so only one animator drives
			// each bubble.
			ppAnis[i].cancel();

			int[] s = startPostions.get(i);
			int[] e = endPostions.get(i);

			PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("y", s[1], e[1]);  
			PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("x", s[0], e[0]);  

			ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(pps[i], pvhY, pvhX);  
			System.out.println("动画重新开始：泡泡"+i+"结束位置："+s[0]+"  "+s[1]);

			// Runs for the remaining time only, so the bubble keeps roughly the speed it had
			// before the pause.
			animator.setDuration(PPSENDTIME[i]);
			ppAnis[i] = animator;
			// The activity is re-registered as listener so this bubble is still recycled by
			// onAnimationEnd.
			animator.addListener(MainActivity.this);  
			animator.setInterpolator(null);
			animator.start();
		}

		public void init_download_anim(){
			downtextanim=AnimationUtils.loadAnimation(this, R.anim.bubble_text_download);
			findViewById(R.id.download_ry).setVisibility(View.VISIBLE);
			// Assigns the field clearDownload depends on, then shows the loading area and its
			// animation.
			down_load_text_imv=(ImageView) findViewById(R.id.down_load_text_imv);
			down_load_text_imv.startAnimation(downtextanim);
		}
}
