/*
 * Hosts the Unity player and connects it to the game-center SDK's Matrix API. Methods the game
 * calls, such as login, generateOrder, goUserCenter and onReturn, post work to the main looper,
 * fill a Bundle with SDK parameters and a function_code, and launch ContainerActivity through
 * Matrix.invokeActivity. Each flow has its own IDispatcherCallback, which parses the JSON result
 * and answers the game object named by objUnity through UnityPlayer.UnitySendMessage. The order id
 * from generateOrder is kept in orderPC so the pay callback can echo it back. Matrix.init must run
 * before any invoke, and the quit flow ends by finishing the activity so that onDestroy can kill
 * the process.
 */
package com.weldevel.mario.qihu;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
	
	
	/**
	 * Every UnitySendMessage in this class targets this game object, so Unity needs an object with
	 * exactly this name whose script defines the message methods listed above generateOrder.
	 */
	private String objUnity="UI Root";//name of game objects
	
	/**
	 * Holds the order parsed by the latest generateOrder call; the posted runnable reads this
	 * field when it runs, not when it was posted.
	 */
	JSONObject orderObj=null;
	
	/**
	 * Game order id of the latest purchase; it is set inside generateOrder's runnable and sent
	 * back to Unity by mPayCallback, so only the most recent order is ever reported.
	 */
	String orderPC="";
	
	//分享
	private JSONObject ShareInfoObj = null;
	
	//360SDK登录接口响应类型，通过Bundle传递给360SDK
    protected static final String RESPONSE_TYPE_CODE   = "code";
	
    //在onCreate里面添加try catch测试异步类的加载
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	// Runs on the main thread before Matrix.init; a missing class is only printed and startup
    	// continues.
    	try {
    		Class.forName("android.os.AsyncTask");
    	} catch (ClassNotFoundException e) {
    		e.printStackTrace();
    	}
		// Must come before any Matrix.invokeActivity or Matrix.execute call in this class;
		// onDestroy pairs it with Matrix.destroy.
		Matrix.init(this);
    	init();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		Matrix.destroy(this);
		
		//如果mShouldGameKillProcessExit为true则在onDestroy末端运行killProcess，
		//这样将能在选择器出现，而且大厅显示退出界面的时候才彻底终止掉进程
		if (mShouldGameKillProcessExit) {
			// Posting the kill, instead of running it inline, lets onDestroy return before the
			// process ends; the flag is only set by doGameKillProcessExit in the quit flow.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
		}
	}
	
	
	public void init() {
		
	}	
	/*
	 * 登录
	 */
	public void login(){
		

		//** 由于Dispatch只做登录回调的调度工作，所以开发者应该在回调中根据实际情况做相应服务端验证
	    System.out.println("login---------------------------1");
	    // Posting to the main looper makes the SDK launch run on the UI thread, whichever thread
	    // called login.
	    Handler handler = new Handler(Looper.getMainLooper());
	    handler.post(new Runnable() {

	      public void run() {
	        System.out.println("login---------------------------2");
	        Bundle bundle = new Bundle();
	        
	        // 界面相关参数，360sdk界面是否以横屏显示。
	        bundle.putBoolean("screen_orientation", true); 
	        
	        // 界面相关参数，用于设置登录界面背景是否透明，true=透明，false=不透明。
	        bundle.putBoolean("login_bg_transparent", true);

	        // 登录接口相关参数，360SDK登录接口响应类型，code 方式
	        bundle.putString("response_type", RESPONSE_TYPE_CODE);

	        // 这个字段是用来区分调用功能的，不能删除；
	        bundle.putInt("function_code", 257);

	        Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), ContainerActivity.class);
	        intent.putExtras(bundle);
	        
	        System.out.println("login---------------------------3");
	        // The SDK reports the result to mLoginCallback.
	        Matrix.invokeActivity(MainActivity.this, intent, mLoginCallback);
	      }
	    });
	}
	
	/* 发送给Unity的消息：
	 * 
	 * loginSuccess:	登录成功
	 * loginFailed:	登录失败
	 * orderSuccess:	支付成功
	 * orderFailed:	支付失败
	 * logoutFailed：退出失败，进入到游戏
	 * reloginSuccess：切换帐号成功
	 * reloginFailed：切换帐号失败，进入游戏
	 * */
	public void generateOrder(String orderStr){
		try{
			// If parsing fails, the exception is only printed and no payment screen opens.
			orderObj = new JSONObject(orderStr);
		}catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		Handler handler=new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
		public void run(){
			try{
				// Every key read below must be present, including playerLevel; a missing key
				// throws JSONException from get, which is printed, and no payment screen opens.
				String platformUID=orderObj.get("platformUID").toString();			//用户UID
				String playerID=orderObj.get("playerID").toString();				//角色ID
				String playerName= orderObj.get("playerName").toString();			//角色名
				orderObj.get("playerLevel").toString();			//角色等级
				orderPC=orderObj.get("order").toString();
				String productID=orderObj.get("productID").toString();				//商品ID
				String productName=orderObj.get("productName").toString();	//商品名
				double productPrice=Double.parseDouble(orderObj.get("productPrice").toString());	//商品价格
				String notifyUrl=orderObj.get("notifyUrl").toString();	//回调地址
				String accessToken=orderObj.get("accessToken").toString();			//游戏服务器和SDK服务器颁发的标识
				
				Bundle bundle = new Bundle();
				// 界面相关参数，360sdk界面是否以横屏显示。
				bundle.putBoolean("screen_orientation", true); 
				
				// 必需参数，该支付接口的调用凭证
				bundle.putString("access_token", accessToken);	//token
				// 必需参数，用户ID，360账号的唯一标识。
				bundle.putString("qihoo_user_id", platformUID);
				
				// 支付的金额，单位是“分”，比如10元，请设置为1000
				int amount = (int)Math.round(productPrice * 100);
				// The amount is sent as a string in fen; for example, a productPrice of "6.5" gives
				// 650, sent as "650".
				bundle.putString("amount", amount + "");//金额以分为单位
				
				// 人民币与游戏币的兑换比例，例如1元人民币可以兑换10个游戏币，该参数请传递10
				// 另外一个计费点可能提供差异性的产品兑换比例，请通过app_ext_1来传递该信息，这里不传
				bundle.putString("rate", "10");//兑换比例 10rmb=100钻石(商品name)
				
				// 支付请求中显示的商品名称
				bundle.putString("product_name", productName);	//商品名。used for pay request
				bundle.putString("product_id", productID);				//商品ID
				
				String appName = "大大侠";		//游戏的名称

				bundle.putString("notify_uri", notifyUrl);		//回调地址
				bundle.putString("app_name", appName);					//游戏的名称
				bundle.putString("app_user_name", playerName);					// 用户在游戏中的名称
				bundle.putString("app_user_id", playerID);		//游戏内用户的id
                
				// The same game order id fills both extension fields and app_order_id, which is
				// the value mPayCallback later reports to Unity.
				bundle.putString("app_ext_1", orderPC);		//计费点信息
				bundle.putString("app_ext_2", orderPC);		//预留字段
				bundle.putString("app_order_id", orderPC);		//游戏上的唯一订单号，用于标识该订单的唯一性

				//调用支付的代码如下
				Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), ContainerActivity.class);
				intent.putExtras(bundle);
				// The function code goes straight into the intent extras here; login puts it in
				// the Bundle instead, which putExtras copies into the same extras.
				intent.putExtra("function_code", 1025);
				intent.putExtra("login_bg_transparent", true);
			
				Matrix.invokeActivity(MainActivity.this, intent, mPayCallback);
				
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		});
	}
	/**
	 * Reads role and zone fields from JSON and keeps them in locals; if any of the five keys is
	 * absent, a JSONException is printed.
	 */
	public void setZone(String zoneStr){
		try{
			JSONObject zoneObj=new JSONObject(zoneStr);
			String playerID=zoneObj.get("playerID").toString();				//角色ID
			String playerName= zoneObj.get("playerName").toString();			//角色名
			String playerLevel=zoneObj.get("playerLevel").toString();			//角色等级
			String zoneID=zoneObj.get("zoneID").toString();	//区服ID
			String zoneName=zoneObj.get("zoneName").toString();			//区服名
		}
		catch(JSONException e){
			e.printStackTrace();
		}
	}
	/**
	 * Uses the same parameters as login except the function code, and routes the result to
	 * mAccountSwitchCallback, which always restarts the app after answering Unity.
	 */
	public void goUserCenter(){

        Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
		public void run(){
			//** 由于Dispatch只做调用的调度工作，所以开发者应该在回调中根据实际情况做相应服务端验证
			Bundle bundle = new Bundle();
			
			// 界面相关参数，360sdk界面是否以横屏显示。
			bundle.putBoolean("screen_orientation", true);

			// 界面相关参数，用于设置登录界面背景是否透明，true=透明，false=不透明。
			bundle.putBoolean("login_bg_transparent", true);

			// 登录接口相关参数，360SDK登录接口响应类型，code 方式
			bundle.putString("response_type", RESPONSE_TYPE_CODE);

			// 这个字段是用来区分调用功能的，不能删除；
			bundle.putInt("function_code", 258);

			Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), ContainerActivity.class);
			intent.putExtras(bundle);

			Matrix.invokeActivity(MainActivity.this, intent, mAccountSwitchCallback);
		}
		});
	}
	public void bindAccount(){
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
		public void run(){
		}
		});
	}
	/**
	 * Sends logoutFailed to Unity and then calls restart(), whose System.exit ends the process.
	 */
	public void logout(){
		Handler handler=new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
		public void run(){
			UnityPlayer.UnitySendMessage(objUnity, "logoutFailed", "");
			restart();
		}
		});
	}

	/**
	 * Opens the SDK quit screen; mQuitCallback then decides whether to finish the activity and
	 * kill the process.
	 */
	public void onReturn(){
		
        Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
		public void run(){
			//** 由于Dispatch只做调用的调度工作，所以开发者应该在回调中根据实际情况做相应服务端验证

			Bundle bundle = new Bundle();
			
			// 界面相关参数，360sdk界面是否以横屏显示。
			bundle.putBoolean("screen_orientation", true);

			// 这个字段是用来区分调用功能的，不能删除；
			bundle.putInt("function_code", 2050);

			Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), ContainerActivity.class);
			intent.putExtras(bundle);

			Matrix.invokeActivity(MainActivity.this, intent, mQuitCallback);
		}
		});
	}
	
	// 登录回调接口
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			JSONObject jsonRes = null;
			System.out.println("login---------------------------4--"+data);
			// An empty result is ignored and nothing is sent to Unity; only a nonzero errno or a
			// parse error sends loginFailed.
			if (!data.equals("")) {
			    try {
			    	jsonRes = new JSONObject(data);
					// errno：0 表示登录成功
			    	int errCode = jsonRes.optInt("errno", -1);
					System.out.println("login---------------------------4-1--"+errCode);
					if (errCode == 0) {
						JSONObject result = jsonRes.optJSONObject("data");
						System.out.println("login---------------------------5--"+result);
						// The access token from the data object reaches Unity under the "token"
						// key of a small JSON string.
						String access_token = result.optString("access_token");
						System.out.println("login---------------------------6--"+access_token);


						JSONObject jdata = new JSONObject();
						try
					    {
					      jdata.put("uid", "");
					      jdata.put("token", access_token);
					    }
					    catch (JSONException e)
					    {
					      e.printStackTrace();
					    }
					    UnityPlayer.UnitySendMessage(objUnity, "loginSuccess", jdata.toString());

						// After a successful login, a second request is run through Matrix.execute
						// with an empty callback, so its outcome is never checked.
						Bundle bundle = new Bundle();
						// 界面是否是横屏显示。
						bundle.putBoolean("screen_orientation", true);

						// 这个字段是用来区分调用功能的，不能删除；
						bundle.putInt("function_code", 2053);

						Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), ContainerActivity.class);
						intent.putExtras(bundle);
						Matrix.execute(UnityPlayer.currentActivity, intent, new IDispatcherCallback() {

							@Override
							public void onFinished(String data) {

							}
						});
					} else {
						UnityPlayer.UnitySendMessage(objUnity, "loginFailed", "");
					}
			    }
			    catch (JSONException e)
			    {
					System.out.println("login---------------------------7--"+e.getMessage());
					UnityPlayer.UnitySendMessage(objUnity, "loginFailed", "");
			    }
			}
		}
	};

	//支付回调接口
	private IDispatcherCallback mPayCallback = new IDispatcherCallback() {

	    @Override
	    public void onFinished(String data) {
	        //** data是支付结果json数据 *
			try {

			    // error_code is read with getInt, so a missing key throws; the exception is
			    // printed, and neither orderSuccess nor orderFailed is sent with orderPC.
			    JSONObject jsonRes = new JSONObject(data);
			    // error_code(0->成功，-1->失败)
			    int errorCode = jsonRes.getInt("error_code");
			    if (errorCode == 0) {
					UnityPlayer.UnitySendMessage(objUnity, "orderSuccess", orderPC);
			    }
			    else {
					UnityPlayer.UnitySendMessage(objUnity, "orderFailed", orderPC);
			    }
			} catch (JSONException e) {
			    e.printStackTrace();
			}
	    }
	};

	// 切换账号回调接口
	private IDispatcherCallback mAccountSwitchCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			JSONObject jsonRes = null;
			// TextUtils.isEmpty also treats a null result as empty, so nothing is sent in that
			// case.
			if (!TextUtils.isEmpty(data)) {
			    try {
			    	jsonRes = new JSONObject(data);
					// errno：0 表示切换成功
			    	int errCode = jsonRes.optInt("errno", -1);
					if (errCode == 0) {
						JSONObject result = jsonRes.optJSONObject("data");
						// The authorization code is passed to Unity under the "token" key.
						String code = result.optString("code");
						//************这里获取到授权码之后需要去应用服务器去换取access_token值，然后去调用后续的其他接口**************

						JSONObject jdata = new JSONObject();
						try
					    {
					      jdata.put("uid", "");
					      jdata.put("token", code);
					    }
					    catch (JSONException e)
					    {
					      e.printStackTrace();
					    }
					    UnityPlayer.UnitySendMessage(objUnity, "reloginSuccess", jdata.toString());
						// Both outcomes restart the app right after messaging Unity.
						restart();
					} else {

						UnityPlayer.UnitySendMessage(objUnity, "reloginFailed", "");
						restart();
					}
			    }
			    catch (JSONException e)
			    {
					e.printStackTrace();
			    }
			}
		}
	};


	//退出回调
	private Handler mHandler = new Handler();

	// 是否允许游戏终止时杀进程
	private boolean mShouldGameKillProcessExit = false;

	private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {

		//退出回调接口
		@Override
		public void onFinished(String data) {

			try {
				// A missing "which" gives -1, which falls to default and does nothing.
				int which = new JSONObject(data).optInt("which", -1);

				switch (which) {

					// 这里是退出界面回调的处理
					case 1: {

						// 退出界面拉起成功则启动一个Runnable检查是否被选择器覆盖
						mHaveShowedChooser = false;
						// Resetting the flag and the counter before the first post makes every
						// quit screen start a fresh series of checks.
						mTestIfTopChooserCount = 0;
						mHandler.post(mTestIfTopChooser);
					}
						break;

					// 这里是进入游戏回调的处理
					case 2: {
						doGameKillProcessExit();
					}
						break;

					default:
						break;
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		// 用来跟踪是否已经弹出过选择器
		private boolean mHaveShowedChooser = false;

		// Runnable被执行的次数
		private int mTestIfTopChooserCount = 0;

		// 检查是否当前选择器正被弹出，是的话则继续等待否则对游戏进程杀进程退出
		private Runnable mTestIfTopChooser = new Runnable() {

			@Override
			public void run() {

				if (canDoGameKillProcessExit()) {

					doGameKillProcessExit();
				} else {

					// Checks again every 200 ms until canDoGameKillProcessExit returns true.
					mHandler.postDelayed(mTestIfTopChooser, 200);
				}
			}
		};


		// 判定游戏进程是否可以杀进程退出（即退出选择器已被弹出）
		private boolean canDoGameKillProcessExit() {

			String topPkgName = "";
			UnityPlayer.currentActivity.getApplicationContext();
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// getRunningTasks(1) returns at most the top task; its top activity's package is
			// compared with "android" to detect the system chooser.
			List<ActivityManager.RunningTaskInfo> appList = activityManager.getRunningTasks(1);
			if (appList != null) {

				ActivityManager.RunningTaskInfo runningTaskInfo = appList.get(0);
				if (runningTaskInfo != null) {

					ComponentName topComponentName = runningTaskInfo.topActivity;
					if (topComponentName != null) {

						topPkgName = topComponentName.getPackageName();
					}
				}
			}

			// 选择器的包名定义
			final String CHOOSER_PKG_NAME = "android";
			boolean isCurrTopChooser = CHOOSER_PKG_NAME.equals(topPkgName);

			// 曾经弹出过选择器，所以要记录
			if (isCurrTopChooser) {

				mHaveShowedChooser = true;
			}


			// 还没弹出过选择器的话，怎么着也得调用2次检查
			boolean canDoKillProcessExit = false;
			// Worked trace with no chooser: calls that see counts 0, 1 and 2 only increment the
			// counter, so the fourth call sees 3 and returns true, about 600 ms after the first.
			// Once a chooser has been seen, the method waits until the top package is no longer
			// "android".
			if (mTestIfTopChooserCount > 2 && (!mHaveShowedChooser)) {

				canDoKillProcessExit = true;
			} else {
				mTestIfTopChooserCount++;


				// 弹出过选择器的话，就得等它被退出
				if (mHaveShowedChooser && (!isCurrTopChooser)) {

					canDoKillProcessExit = true;
				}
			}


			return canDoKillProcessExit;
		}

		// 杀进程退出
		private void doGameKillProcessExit() {

			// 结束游戏的Activity再由onDestroy去执行杀进程
			finish();
			// finish() only schedules destruction, so setting the flag after it still happens
			// before onDestroy reads it.
			mShouldGameKillProcessExit = true;
		}
	};


	/**
	 * Relaunches the package's launch activity with CLEAR_TOP, then System.exit(0) ends this
	 * process, so code after a call to restart does not run.
	 */
	public void restart() {
	    Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);
	    System.exit(0);
	}
	
	@SuppressLint("SdCardPath")
	public void push(String pushString) {
		
		try {
			// Create a file on desired path and write stuff to it
			File file = new File("/data/data/" +getPackageName() + "/notify.txt");
			if (!file.exists())
			{
				file.createNewFile();
			}
			BufferedWriter output = new BufferedWriter(new FileWriter(file));
			output.write(pushString);
			output.newLine();
			output.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}   

		// Starting the service again makes onStartCommand reread the file, even when the service
		// is already running.
		Intent intent = new Intent(this, PushService.class);
		startService(intent);
	}
	
	/*
	 * 获取分享对象
	 * */
	private Intent getShareIntent(String title, String desc, String picture,
			String icon, String uibg, boolean isLandScape) {
		Intent intent = new Intent();
		intent.putExtra("function_code", 2069);
		String share_share_menu_uri = "";
		if (!TextUtils.isEmpty(uibg)) {
			share_share_menu_uri = uibg;
		}
		intent.putExtra("share_title", title);
		intent.putExtra("share_desc", desc);
		intent.putExtra("share_pic", picture);
		intent.putExtra("share_icon", icon);
		intent.putExtra("share_share_menu_uri", share_share_menu_uri);
		intent.putExtra("screen_orientation", isLandScape);
		
		return intent;
	}
	
	/** 在游戏界面弹出分享浮层 */
	public void startShareWithFriend(String shareStr) throws JSONException {
		System.out.println("-----------startShareWithFriend");
		try{
			//{"etTitle":"dddddddddddddddd","etIcon":"","etPic":"uuuuuuuuuu","etDesc":"","etUiBg":"","bLandScape":"false"}
			ShareInfoObj = new JSONObject(shareStr);
		}catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		//Intent参数：
		//String title, String desc, String picture, String icon, String uibg, boolean isLandScape
		Intent intent = getShareIntent(ShareInfoObj.getString("etTitle"), ShareInfoObj.getString("etDesc"), ShareInfoObj.getString("etPic"), ShareInfoObj.getString("etIcon"), ShareInfoObj.getString("etUiBg"), "true".equals(ShareInfoObj.getString("bLandScape")));
		Matrix.invokeActivity(this, intent, new IDispatcherCallback() {
			
			@Override
			public void onFinished(String data) {
				System.out.println("-----------onFinished:"+data);
				// 分享浮层打开之后并分享成功之后的回调
				if (null != data) {
					// The raw callback data is shown as a short toast.
					Toast.makeText(MainActivity.this, data, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
}
