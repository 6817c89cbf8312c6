/*
 * Runs a service that keeps a small draggable overlay window on screen and joins successive
 * clipboard copies into one growing clip. The overlay is built and added in onCreate. A clipboard
 * listener, debounced to half a second, and the overlay's merge button both call float_p. float_p
 * compares the new clip with a stored base clip (qClipData) and either replaces the base, rewrites
 * the clipboard with the joined text, or skips. A handler message repeats every second after each
 * show request and adds or removes the overlay according to isHome, while the clear button resets
 * the base and the counter.
 */
package com.prileria.window;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ClipboardManager.OnPrimaryClipChangedListener;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TopWindowService extends Service {

	
	
	/**
	 * Intent extra key read in onStart; its value selects OPERATION_SHOW or OPERATION_HIDE, and a
	 * missing extra counts as show.
	 */
	public static final String OPERATION = "operation";
	public static final int OPERATION_SHOW = 100;
	public static final int OPERATION_HIDE = 101;
	private static final int HANDLE_CHECK_ACTIVITY = 200;

	private boolean isAdded = false; // 是否已增加悬浮窗
	private static WindowManager wm;
	private static WindowManager.LayoutParams params;
	private View btn_floatView;
	private Button button_float_t;
	private Button button_float_p;
	private TextView textview_float_i;
	private int count;
	
	public ClipData qClipData;
	public ClipData xClipData;
	private ActivityManager mActivityManager;
	private Intent serve_self;
	/**
	 * Nanosecond timestamps for the clipboard debounce: time_q is the last accepted change, time_p
	 * the current one, time_pq their gap.
	 */
	private long time_q;
	private long time_p;
	private long time_pq;

	/**
	 * Each HANDLE_CHECK_ACTIVITY message syncs the overlay with isHome and then queues the next
	 * message one second later. The chain runs until the message is removed in onDestroy or on a
	 * hide request.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case HANDLE_CHECK_ACTIVITY:
				if (isHome()) { // 在Launcher界面显示图标
					if (!isAdded) {
						wm.addView(btn_floatView, params);
						isAdded = true;
					}
				} else {
					if (isAdded) { // 在其他界面隐藏
						wm.removeView(btn_floatView);
						isAdded = false;
					}
				}

				// 每隔一段时间判断一次
				mHandler.sendEmptyMessageDelayed(HANDLE_CHECK_ACTIVITY, 1000);
				break;
			}
		};
	};

	public static final int btn_height = 80;

	private List<String> homeList;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		//注册剪贴板工具
		final ClipboardManager mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		
		homeList = getHomes();
		// Starting the clock here means a clipboard change within half a second of creation is
		// ignored.
		time_q = System.nanoTime();
		createFloatView();
		// These lookups must follow createFloatView, because btn_floatView is only inflated there.
		button_float_t = btn_floatView.findViewById(R.id.button_float_t);
		button_float_p = btn_floatView.findViewById(R.id.button_float_p);
		textview_float_i = btn_floatView.findViewById(R.id.textview_float_i);
		button_float_t.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 清空剪贴板缓存和计数
				qClipData=null;
				// Clearing qClipData makes the next merge adopt the current clip as the new base.
				count=0;
				textview_float_i.setText(""+count);
				Toast.makeText(TopWindowService.this, "Cache Cleaned.", Toast.LENGTH_SHORT).show();
				onDestroy();
			}
		});
		button_float_p.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 手动合并当前剪贴板内容
				if (float_p(mClipboard)){
					Toast.makeText(TopWindowService.this, "喜+1", Toast.LENGTH_SHORT).show();
					count++;
					textview_float_i.setText(""+count);
				}
			} 
		});
		mClipboard.addPrimaryClipChangedListener(new OnPrimaryClipChangedListener() { 
			@Override
			public void onPrimaryClipChanged() { 
				time_p=System.nanoTime();
				time_pq=time_p-time_q;
				// 500000000 ns is 0.5 s. Because time_q moves only on an accepted change, the clip
				// that float_p writes right after one usually lands inside this window and is not
				// merged again.
				if (time_pq>500000000){
					time_q=time_p;
					Log.d("float_p","----changed----");
					Log.d("float_p","time_p/q: "+time_p+" "+time_q+" time_pq "+time_pq);
					ClipData abc=mClipboard.getPrimaryClip();
					// This is a reference comparison, so it only filters out the same ClipData
					// object being delivered twice.
					if (mClipboard.hasPrimaryClip() && xClipData!=abc){
						xClipData=abc;
						if (float_p(mClipboard)){
						Toast.makeText(TopWindowService.this, "喜+1", Toast.LENGTH_SHORT).show();
						count++;
						textview_float_i.setText("+"+count);
						}else{
							Toast.makeText(TopWindowService.this, "skip", Toast.LENGTH_SHORT).show();
						}
					} 
				}
			}
		});
	}

	/**
	 * Returns true when the clip becomes the base or is joined into it, and false when there is no
	 * clip, the types differ, the new text is empty, or the new text is already contained in the
	 * base.
	 */
	public boolean float_p(ClipboardManager mClipboard){
		if (mClipboard.hasPrimaryClip()) {
			//获取剪贴板内容小记
			ClipData abc=mClipboard.getPrimaryClip();//0-获取当前剪贴板内容
			ClipData.Item clipitem = abc.getItemAt(0);//1-获取抽象类：Item
			CharSequence label=abc.getDescription().getLabel();
			// The MIME type list plus the label act as a type key. A merge only happens when both
			// clips have the same key and it mentions "text".
			String p_desc=Arrays.toString(abc.getDescription().filterMimeTypes("*/*"))+" "+label;//2-获取抽象类的描述：getDescription
			// The item's own content: its HTML text where it has one, else its text.
			String getxText2 = (clipitem.getHtmlText() != null ? clipitem.getHtmlText() : clipitem.getText()) + "";//3-获得文本
			Log.d("float_p_get_text2",getxText2);
			Log.d("float_p_get_desc",p_desc);
			if (qClipData==null){
				// 如果q区域为空，那么把p区域的内容赋值给q区域
				qClipData=abc;
				Log.d("float_p","get qClipDate=null;set qClipDate=abc");
				return true;
			}else{
				Log.d("float_p","get qClipDate!=null");
				//取出q区域的stirng内容
				String q_desc=Arrays.toString(qClipData.getDescription().filterMimeTypes("*/*"))+" "+qClipData.getDescription().getLabel();//2-获取抽象类的描述：getDescription
				ClipData.Item qitem=qClipData.getItemAt(0);
				String getxText1=(qitem.getHtmlText() != null ? qitem.getHtmlText() : qitem.getText())+"";//3-获得文本
				Log.d("float_p_get_text1",getxText1);
				Log.d("float_p","q_desc:"+q_desc+";"+"p_desc:"+p_desc);
				// Concatenating a null item with "" gives the string "null", so this matches a
				// base that had neither HTML nor text; the new clip then simply replaces it.
				if (getxText1.equals("null")) {// 原来的剪贴板内容是空
					Log.d("float_p",getxText1);
					qClipData=abc;
					Log.d("float_p_set",qClipData.getItemAt(0).getText()+"");
				} else if (q_desc.equals(p_desc)&p_desc.contains("text")){
					int p_length=getxText2.length();
					int q_length=getxText1.length();
					if (p_length>0){
						// Example: with base "hello world" and new "world", the base is written
						// back to the clipboard and nothing is counted.
						if (getxText1.contains(getxText2)){
							mClipboard.setPrimaryClip(qClipData);
							Log.d("float_p","p <= q,exit");
							return false;
						}else if (getxText2.contains(getxText1)){
							Log.d("float_p","p > q,set q=p");
							qClipData=abc;
							return true;
						}else {//处理p与q有部分相同的情况
							int match_index;
							String get_text;
							String match_text;
							ClipData mClipData;
							int get_length=p_length;
							if (q_length<p_length){//取较短的字符串为匹配依据
								get_length=q_length;
							}
							// Looks for the shortest prefix of the new text that ends the base,
							// trying lengths below the shorter length. Example: base "hello wor"
							// (9) and new "world". For i=1 and i=2, "w" and "wo" sit at index 6,
							// and 9-6 is 3, which is not equal to i. For i=3, "wor" also sits at
							// index 6, and 9-6=3 matches, so the result is "hello wor"+"ld". A
							// prefix that is not found gives -1, which needs i = q_length+1, so it
							// never matches.
							for (int i=1;i<get_length;i++){	
								match_text=getxText2.substring(0, i);//取从0到下标i-1
								match_index=getxText1.lastIndexOf(match_text);
								Log.d("new match loop","i,q_length,match_index,match_text:"+i+" "+q_length+""+match_text);
								if (q_length-match_index==i){
									get_text=getxText1 + getxText2.substring(i);//取从下标i到结尾
									// HTML clips stay HTML, with the merged string as the HTML
									// part and its plain form as the text.
									if (p_desc.contains("text/html")){
										// Html.fromHtml strips the markup, giving the plain-text
										// half of the new HTML clip.
										mClipData=ClipData.newHtmlText(label,Html.fromHtml(get_text).toString(),get_text);
									}else{
										mClipData=ClipData.newPlainText(label, get_text);
									}
									qClipData=mClipData;
									mClipboard.setPrimaryClip(mClipData);
									return true;
								} 
							}
							// With no overlap, the texts are joined with a space and a line break.
							get_text=getxText1 + " \n" + getxText2;//不存在部分相同的情况 
							if (p_desc.contains("text/html")){
								mClipData=ClipData.newHtmlText(label,Html.fromHtml(get_text).toString(),get_text);
							}else{
								mClipData=ClipData.newPlainText(label, get_text);
							}
							qClipData=mClipData;
							mClipboard.setPrimaryClip(mClipData);
							return true;
						}					
					}
				}
			}
		}
		return false;	
	}
	
	
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the polling chain, which would otherwise keep the service alive.
		mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
	}

	@Override
	public boolean stopService(Intent name) {
		super.stopService(name);
		return false;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		serve_self = intent;
		super.onStart(intent, startId);
		// When the intent or its extra is missing (a sticky restart brings a null intent), this is
		// treated as a show request.
		int operation = intent == null ? OPERATION_SHOW : intent.getIntExtra(OPERATION, OPERATION_SHOW);
		switch (operation) {
		case OPERATION_SHOW: // 显示图标
			// Removing pending checks before posting keeps a single polling chain even when show
			// is requested repeatedly.
			mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
			mHandler.sendEmptyMessage(HANDLE_CHECK_ACTIVITY);

			params.alpha = 60;
			wm.updateViewLayout(btn_floatView, params);
			break;
		case OPERATION_HIDE: // 隐藏图标
			mHandler.removeMessages(HANDLE_CHECK_ACTIVITY);
			params.alpha = 250;
			wm.updateViewLayout(btn_floatView, params);
			break;

		}
	}

	/**
	 * Inflates the overlay and adds it at once, so isAdded starts true and the first check will
	 * not add it again.
	 */
	private void createFloatView() {
		btn_floatView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.layout, null);
		wm = (WindowManager) getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);
		params = new LayoutParams();
		// 设置window type
		params.type = LayoutParams.TYPE_SYSTEM_ALERT;
		// 设置图片格式，效果为背景透明
		params.format = PixelFormat.RGBA_8888;

		// 设置flags
		params.flags = LayoutParams.FLAG_NOT_FOCUSABLE
				| LayoutParams.FLAG_NOT_TOUCH_MODAL;

		// 设置悬浮窗口长宽数据
		params.width = 150;
		params.height = 150;

		// Dragging uses raw screen coordinates. On ACTION_DOWN the finger and window positions are
		// saved, and each move sets the window to its saved position plus the finger's offset.
		btn_floatView.setOnTouchListener(new OnTouchListener() {
			int lastX, lastY;
			int paramX, paramY;

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
					paramX = params.x;
					paramY = params.y;
					break;
				case MotionEvent.ACTION_MOVE:
					int dx = (int) event.getRawX() - lastX;
					int dy = (int) event.getRawY() - lastY;
					params.x = paramX + dx;
					params.y = paramY + dy;
					// 更新悬浮窗位置
					wm.updateViewLayout(btn_floatView, params);
					break;
				}
				return true;
			}
		});

		wm.addView(btn_floatView, params);
		isAdded = true;
	}

	/**
	 * Collects the package names of every activity that answers the home intent, meaning the
	 * installed launchers.
	 */
	private List<String> getHomes() {
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = this.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}

	// 目前总是当作在桌面界面
	public boolean isHome() {
		if (mActivityManager == null) {
			mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		}
		mActivityManager.getRunningTasks(1);
		return true;
	}

}
