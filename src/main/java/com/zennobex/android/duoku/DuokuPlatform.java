/*
 * Connects a native game layer to the BDGameSDK login and payment flows and to an HTTP order
 * server. Native code calls login, payPurchase, startPurchase and finishPurchase. SDK callbacks
 * and HTTP listeners mostly record their results in fields and queues. Results reach native code
 * only when update() is called: it passes on the login status and each queued purchase result
 * through the native callbacks. A purchase first asks the server for an order id, records the
 * order in mOrderList (which is also written to a file), and then opens the SDK payment. A
 * timer-driven poll then asks the server for the status of pending orders and moves settled ones
 * onto mNotifyList.
 */
package com.zennobex.android.duoku;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.gamesdk.ActivityAdPage;
import com.baidu.gamesdk.ActivityAnalytics;
import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.BDGameSDKSetting;
import com.baidu.gamesdk.IResponse;
import com.baidu.platformsdk.PayOrderInfo;
import com.zennobex.android.jgxcore.JSONHttpRequest;
import com.zennobex.android.jgxcore.JSONHttpRequestListener;
import com.zennobex.android.jgxcore.JSONHttpRequestStub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DuokuPlatform {
	
	static {
		// Loads the native library in the static initializer, before any instance exists, so the
		// native methods declared below can be bound when the constructor calls setJavaObject.
		System.loadLibrary("jgxnewdk");
	}
    
	private String TAG = "Platform";
	
	/**
	 * 存储文件名	
	 */
    private final String mHistoryFileName = "duokuhistory.dat";	
    
    /**
     * 手机IMEI号
     */
    private String mIMEI = "";
	
	/**
	 * 包名
	 */
	private String mPackageName = "";
	
	/**
	 * 游戏版本
	 */
	private String mGVersion = "";
	
	/**
	 * 保存mActivity对象, 外部初始化时传进来.
	 */
	private Activity mActivity = null;
	
    /**
     * 厂商帐号信息
     */
    private String Session = null;
    
    /**
     * SDK callbacks and login() set this flag. update() clears it and passes loginStatus to native
     * code, so each change is delivered once, on the next update call.
     */
    private boolean mNeedNotifyLoginStatus = false;
    
    private ActivityAnalytics mActivityAnalytics;
    
    private ActivityAdPage mActivityAdPage;
    
    private boolean isLogined = false;
    
	/**
	 * 用户取消登陆不算登录成功
	 */
	private int loginStatus = -1;

    /**
     * Set only when BDGameSDK.init reports result 0. Until then, login() only records the request
     * in isCalledLogin.
     */
    private boolean isInit = false;
    
    /**
     * Remembers a login() call made before init finished. The init callback clears it and posts
     * LOGIN.
     */
    private boolean isCalledLogin = false;
    
	//保存对话框
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Stub of the order-id request still in flight. The order listener ignores completions from
	 * any other stub, and doRequestOrderId and cancel() cancel this stub before it is replaced.
	 */
	private JSONHttpRequestStub mRequestOrder = null;
	
	/**
	 * Timer for the next status poll. requestOrderInfo, scheduleNextRequest and onDestroy cancel
	 * the previous timer before moving on.
	 */
	private Timer mRequestScheduleTimer = null;
	
	/**
	 * Shared by the order-id request and the status polls. Each request passes its own listener
	 * and user data.
	 */
	private JSONHttpRequest mJSONHttpRequest = null;
	
	//订单状态查询间隔时间 单位毫秒
	private int mRequestInterval = 20000;
	
	//最大尝试查询次数
	private int mTryRequestCount = 10;
	
	//当前是否已经开始
	private boolean mStarted = false;
	
	/**
	 * Holds one order. mStatus is -1 until a result is known, then STATUS_FAILED or
	 * STATUS_SUCCESSFUL. mServerStatus 0 marks an order to poll; the server's 1 and 2 are final,
	 * and 3 or an unknown value is rewritten to 0. mRequestCount -1 allows unlimited polls;
	 * otherwise it counts down to 0, at which point polling stops.
	 */
	private class PayInfo {
		
		public static final int STATUS_FAILED = 0;
		public static final int STATUS_SUCCESSFUL = 1;
		
		//上次请求后客户端储存的订单状态
		public int mStatus = -1;
		
		//上次请求后服务器端订单状态
		public int mServerStatus = -1;
		
		/**
		 * Stays empty until the server returns a payId. It is the key in mOrderList and
		 * mRequestStatusList, and cancel() stores only orders where it is non-empty.
		 */
		public String mOrderID = "";
		
		public String mProductId = "";
		
		public String mPrice = "";
		
		public String mUID = "";
		
		public String mCBURL = "";
		
		public String mChannelID = "";
		
		public String mUserData = "";
		
		public String mName = "";
		
		public String mDesc = "";
		
		//返回成功后查询次数
		public int mRequestCount = -1;

		@Override
		public String toString() {
			return "PayInfo [mStatus=" + mStatus + ", mServerStatus="
					+ mServerStatus + ", mOrderID=" + mOrderID
					+ ", mProductId=" + mProductId + ", mPrice=" + mPrice
					+ ", mUID=" + mUID + ", mCBURL=" + mCBURL
					+ ", mChannelID=" + mChannelID + ", mUserData="
					+ mUserData + ", mName=" + mName + ", mDesc=" + mDesc
					+ ", mRequestCount=" + mRequestCount + "]";
		}
		
	}
	
	//购买状态通知列表
	private Vector<PayInfo> mNotifyList = new Vector<PayInfo>();
	
	//服务器仍未发货状态,进出状态查询队列
	private Hashtable<String, PayInfo> mRequestStatusList = new Hashtable<String, PayInfo>();
	
	//状态未完成的所有订单队列
	private Hashtable<String, PayInfo> mOrderList = new Hashtable<String, PayInfo>();
	
	//当前需要处理的订单数据
	private PayInfo mCurPayInfo = null;
	
    /**
     * These are the message codes for mHandler. LOGIN and LOGOUT also serve as loginStatus values
     * for nativeOnLoginDone, next to 0 for a failed or cancelled login.
     */
    private final int LOGIN = 1;
    private final int LOGOUT = 2;
    private final int ENTERGAME = 3;
    private final int ACCOUNTCHANGE = 5;
    private final int ACCOUNTCENTER = 6;
    
    private final int REQUESTORDERINFO = 7;
    private final int REQUESTORDERID  = 8;
    
    
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object and fails
     * if that thread has none. Login, logout, the order-id request and status polls therefore run
     * on that thread, even when the timer thread triggers them.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
                switch(msg.what) {
                case LOGIN:
                	
                	Log.v(TAG, "doLogin");
                	
                    doLogin();

                    break;

                case LOGOUT:
                	
                    doLogout();
                    
                    break;
                case REQUESTORDERINFO: {
                	
                	requestOrderInfo();
                	
                	break;
                }
                case REQUESTORDERID: {
                	
                	doRequestOrderId();
                	
                	break;
                }
                }
        }
};
    
    /**
     * The order of these calls matters. initSDK and initMessage read mActivity. The device fields
     * filled by initMessage are sent with every order request. load() needs the activity's files
     * directory to restore saved orders. setJavaObject hands this instance to native code last.
     */
    public DuokuPlatform(Activity activity) {
		this.mActivity = activity;
		initSDK();
		initMessage();
		mJSONHttpRequest = new JSONHttpRequest(mActivity, 2);
		load();
		setJavaObject();
	}
    
    /**
     * The device id comes from TelephonyManager; if it is null or empty, the Wi-Fi MAC address is
     * used instead. If the package version lookup fails, the version is set to "0".
     */
    private void initMessage() {
    	TelephonyManager tel = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);  
		if (tel != null) {
			mIMEI = tel.getDeviceId();
		}
		
		if (TextUtils.isEmpty(mIMEI)) {
			WifiManager wm = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				mIMEI = wm.getConnectionInfo().getMacAddress();
			}
		}
		
        mPackageName = mActivity.getPackageName();

        try {
        	mGVersion = mActivity.getPackageManager().getPackageInfo(mPackageName, 0).versionName;
        } catch (Exception e) {
        	mGVersion = "0";
        }
	}
    
    //初始化SDK
    private void initSDK()
    {
    	BDGameSDKSetting setting = new BDGameSDKSetting();
		// Constants.AppId must be a decimal integer string; otherwise parseInt throws
		// NumberFormatException out of the constructor.
		setting.setAppID(Integer.parseInt(Constants.AppId));
		setting.setAppKey(Constants.AppKey);
		setting.setDomain(BDGameSDKSetting.Domain.RELEASE);
		//横屏
		BDGameSDKSetting.Orientation orientation;
		// Any orientation other than landscape is treated as portrait.
		if ( mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
		{
			orientation = BDGameSDKSetting.Orientation.LANDSCAPE;
		}
		else
		{
			orientation = BDGameSDKSetting.Orientation.PORTRAIT;
		}
		
		setting.setOrientation( orientation );
		
		// Result 0 marks the SDK ready and replays a login requested earlier. Any other result
		// shows a toast and finishes the activity.
		BDGameSDK.init(mActivity, setting, new IResponse<Void>() {

            @Override
            public void onResponse(int resultCode, String resultDesc, Void extraData) {
                switch (resultCode) {
                    case 0:
                    	isInit = true;
                    	
                    	if (isCalledLogin) {
                    		isCalledLogin = false;
                    		
                    		mHandler.sendEmptyMessage(LOGIN);
                    	}
                    	
                        break;
                    default:
                    	  Toast.makeText(mActivity, "启动失败", Toast.LENGTH_LONG).show();
                      	  mActivity.finish();
                        break;
                }
            }
        });
		
		//设置悬浮按钮回调监听器。
		setDkSuspendWindowCallBack();
		
		setSessionInvalidListener();
		//统计功能
		mActivityAnalytics = new ActivityAnalytics(mActivity);
		
		mActivityAdPage = new ActivityAdPage( mActivity, new ActivityAdPage.Listener() {
			@Override
			public void onClose() {
				Log.v(TAG, "暂停页");
			}
		});
    }
    
    private void setDkSuspendWindowCallBack(){
    	
    	// Switch-account results: 0 stores the new account's session and marks the user logged in;
    	// -20 changes nothing; -21 and any other code clear the session and mark the user logged
    	// out. Each case except -20 queues loginStatus LOGOUT for the next update().
    	BDGameSDK.setSuspendWindowChangeAccountListener(new IResponse<Void>() {

            @Override
            public void onResponse(int resultCode, String resultDesc, Void extraData) {
            	
            	
                switch (resultCode) {
                case 0:
					Log.v(TAG, "切换账号成功");
					
					isLogined = true;
					loginStatus = LOGOUT;
					Session = getJsonStr("duoku", BDGameSDK.getLoginUid(), Constants.AppId, BDGameSDK.getLoginAccessToken());
					mNeedNotifyLoginStatus = true;
					
                    break;
                case -20:
					Log.v(TAG, "切换账号失败（此时用户登录处于注销状态）");
                    break;
                case -21:
					Log.v(TAG, "切换账号失败（此时用户登录处于注销状态）");
					
					isLogined = false;
					loginStatus = LOGOUT;
					Session = null;
					mNeedNotifyLoginStatus = true;
					
                    break;
                default:
                	
					Log.v(TAG, "切换账号失败则当前登录处于注销状态");
					
					isLogined = false;
					loginStatus = LOGOUT;
					Session = null;
					mNeedNotifyLoginStatus = true;
                    
                	break;
                }
            }
        });
    }
    
    private void setSessionInvalidListener(){
    	
    	// Only result 0 is acted on. It drops the session and queues a LOGOUT status for update().
    	BDGameSDK.setSessionInvalidListener(new IResponse<Void>() {

            @Override
            public void onResponse(int resultCode, String resultDesc, Void extraData) {
            	
	            if (resultCode == 0) {
					Log.v(TAG, "会话失效，请重新登录");
					
					isLogined = false;
					loginStatus = LOGOUT;
					Session = null;
					mNeedNotifyLoginStatus = true;
					
	            }
            }
        });
    }
    
    /**
     * Packs the four values into one JSON object string under the keys type, uid, appid and
     * accesstoken. With org.json a null value leaves its key out, and if put throws, the keys
     * added so far are still returned.
     */
    private String getJsonStr(String type, String uid, String appid, String sessionid) {
			JSONObject jo = new JSONObject();
			
			try {
				jo.put("type", type);
				jo.put("uid", uid);
				jo.put("appid", appid);
				jo.put("accesstoken", sessionid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return jo.toString();
		
	}
    
    /**
     * Runs the native callbacks on the calling thread. Login status is delivered even while
     * purchasing is stopped, but purchase results wait in mNotifyList until startPurchase sets
     * mStarted.
     */
    public void update() {
    	
    	if (mNeedNotifyLoginStatus) {
    		mNeedNotifyLoginStatus = false;
    		
    		nativeOnLoginDone(this.loginStatus);
    	}
    	
    	if (!mStarted) {
    		return ;
    	}
    	
    	// The list stays locked while native callbacks run. A listener that adds a result
    	// meanwhile blocks until delivery and clear() finish, so no result is lost between the
    	// loop and the clear.
    	synchronized (mNotifyList) {
    		for (int i=0; i<mNotifyList.size(); i++) {
        		PayInfo payinfo = mNotifyList.elementAt(i);
        		Log.v(TAG, "update方法内: "+payinfo.mOrderID);
        		nativeOnPayDone(payinfo.mStatus, payinfo.mProductId, payinfo.mOrderID, payinfo.mUserData);
        		Log.v(TAG, "nativeOnPayDone end");
        	}
        	mNotifyList.clear();
		}
    	
	}
    
    public native void nativeOnLoginDone(int status);
    
    private native void nativeOnPayDone(int status, String productId, String orderId, String userData);
    
    public native void setJavaObject();
    
    /**
     * Handles three cases. Before init, the request is deferred to the init callback. If not
     * logged in, the SDK login is posted to mHandler. If already logged in, no SDK call is made
     * and LOGIN is reported again on the next update().
     */
    public void login() {

    	if (!isInit) {
    		
    		isCalledLogin = true;
    		
    	} else {
    		
    		if (!isLogined) {
        		
        		mHandler.sendEmptyMessage(LOGIN);
        		
        	} else {
        		
        		loginStatus = LOGIN;
        		mNeedNotifyLoginStatus = true;
        	}
    		
    	}
    	
    }
    
    /**
     * Runs doLogout on mHandler's thread. doLogout does not set mNeedNotifyLoginStatus, so native
     * code gets no status for this logout.
     */
    public void logout() {
    	
    	mHandler.sendEmptyMessage(LOGOUT);
    	
    }
    
    public boolean isLogined() {
    	return isLogined;
    }
    
    /**
     * Returns "" rather than null when there is no session.
     */
    public String getSession() {
    	return Session == null?"":Session;
    }
    
    /**
     * delay is in seconds, so 20 gives a 20000 ms poll interval. count caps the polls for each
     * order loaded now; for example, startPurchase(20, 10) allows each order at most 10 queries.
     * Orders that already have a client result are queued again for delivery, because they stay
     * saved until finishPurchase. A poll starts immediately.
     */
    public void startPurchase(int delay, int count)
    {
    	Log.v(TAG, "startPurchase-----------------------");
    	
    	mStarted = true;
    	mRequestInterval = delay * 1000;
    	mTryRequestCount = count;
    	
    	mNotifyList.clear();
    	
    	synchronized (mOrderList) {
    		Enumeration<PayInfo> enumeration = mOrderList.elements();
        	if (enumeration != null) {
        		while (enumeration.hasMoreElements()) {
        			PayInfo payinfo = enumeration.nextElement();
        			// The cap covers only orders present at this moment. Orders added later keep
        			// -1 and are polled without limit.
        			payinfo.mRequestCount = mTryRequestCount;
        			if (-1 != payinfo.mStatus) {
        				synchronized (mNotifyList) {
        					mNotifyList.add(payinfo);
        				}
        			}
        		}
        	}
		}
    	
    	requestOrderInfo();
    }
    
    /**
     * Only this call or a server status of 4 takes an order out of mOrderList. An unknown id is
     * ignored. The file is rewritten under the same lock so its count matches its entries.
     */
    public void finishPurchase(String orderId) {
    	
    	Log.v(TAG, "finishPay "+mOrderList.size());
    	
    	PayInfo payinfo = mOrderList.get(orderId);
    	if (payinfo != null) {
    		synchronized (mOrderList) {
    			mOrderList.remove(orderId);
        		save();
    		}
    		
    	}
    	
    	Log.v(TAG, "finishPay "+mOrderList.size());
    }
    
    /**
     * Only stops delivery in update(). Polls already scheduled keep running, and their results
     * collect in mNotifyList until the next startPurchase.
     */
    public void stopPurchase() {
    	Log.v(TAG, "stopPurchase ");
    	mStarted = false;
    }
    
    /**
     * Replaces mCurPayInfo with a new order. If logged in, the order-id request is posted to
     * mHandler. If not, nothing further happens and no result is ever queued for this order.
     */
    public void payPurchase(String productId, String name, String price, String cburl, String uid, String desc, String channelId, String userData) {
    	
    	Log.v(TAG, "payPurchase");
    	
    	mCurPayInfo = new PayInfo();
    	mCurPayInfo.mProductId = productId;
    	mCurPayInfo.mName = name;
    	mCurPayInfo.mPrice = price;
    	mCurPayInfo.mCBURL = cburl;
    	mCurPayInfo.mDesc = desc;
    	mCurPayInfo.mUID = uid;
    	mCurPayInfo.mChannelID = channelId;
    	mCurPayInfo.mUserData = userData;
    	
    	Log.v(TAG, mCurPayInfo.toString());
    	
    	if (isLogined) {
    		
    		mHandler.sendEmptyMessage(REQUESTORDERID);
    	}
    	
    }
    
    /**
     * Model 1 asks the server to create an order id for mCurPayInfo. The reply reaches
     * mRequestOrderListener with mCurPayInfo as user data. Any earlier unfinished request is
     * cancelled first, so only the newest stub is accepted.
     */
    private void doRequestOrderId() {
    	
    	if (mRequestOrder != null) {
    		mJSONHttpRequest.cancel(mRequestOrder);
    	}
    	
    	Log.v(TAG, "requestOrderid");
    	
    	List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
        paramPairs.add(new BasicNameValuePair("model", "1"));
        paramPairs.add(new BasicNameValuePair("uid", mCurPayInfo.mUID));
        paramPairs.add(new BasicNameValuePair("itemid", mCurPayInfo.mProductId));
        paramPairs.add(new BasicNameValuePair("price", mCurPayInfo.mPrice));
        paramPairs.add(new BasicNameValuePair("cburl", mCurPayInfo.mCBURL));
        paramPairs.add(new BasicNameValuePair("channel", mCurPayInfo.mChannelID));
        paramPairs.add(new BasicNameValuePair("appid", Constants.AppId));
        paramPairs.add(new BasicNameValuePair("pkgid", mActivity.getPackageName()));
        paramPairs.add(new BasicNameValuePair("device_type", "ANDK"));
        paramPairs.add(new BasicNameValuePair("imei", mIMEI));
        paramPairs.add(new BasicNameValuePair("gversion", mGVersion));
        paramPairs.add(new BasicNameValuePair("device_id", Build.MODEL));
        paramPairs.add(new BasicNameValuePair("osversion", Build.VERSION.SDK));
		
		mRequestOrder = mJSONHttpRequest.request(Constants.mRequestURL, paramPairs, mRequestOrderListener, mCurPayInfo);
		
		showProgressDialog();
    }
    
    /**
     * Shown only when no dialog is open. When the user cancels it, the field is cleared before
     * cancel(), so a later hideProgressDialog does not dismiss it a second time.
     */
    private void showProgressDialog() {
    	
        if (mProgressDialog == null) {
        	mProgressDialog = new ProgressDialog(mActivity);
        	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	mProgressDialog.setMessage("连接中...");
        	mProgressDialog.setCancelable(true);
        	mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					mProgressDialog = null;
					
					cancel();
				}
			});
        	
        	mProgressDialog.show();
        }
        
    }
    
    private void hideProgressDialog() {
    	
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        
    }
    
   
	public void ShowToast(String message) {
		Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Accepts only the reply of the current stub. A payId is stored in the order, which is then
	 * saved before doPay opens the SDK payment, so the order can still be polled after a restart.
	 * A missing payId or an unreadable reply goes through onError.
	 */
	private JSONHttpRequestListener mRequestOrderListener = new JSONHttpRequestListener() {
		
		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub stub) {
			
			if (mRequestOrder == stub) {
				
				mRequestOrder = null;
				
				if (stub.mJSONObject != null && stub.mJSONObject.has("payId")) {
					try {
						mCurPayInfo.mOrderID = stub.mJSONObject.getString("payId");
					} catch (Exception e) {
						onError();
						return ;
					}
					
					synchronized (mOrderList) {
						mOrderList.put(mCurPayInfo.mOrderID, mCurPayInfo);
						save();	
					}
					
					doPay();
					
					hideProgressDialog();
				} else {
					onError();
				}
				
				
				
			}
				
		}
		
		@Override
		public void OnJSONRequestError(JSONHttpRequestStub stub, int responsecode) {
			
			mRequestOrder = null;
			
			onError();
		}
		
		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub stub) {
			
			mRequestOrder = null;
			
			hideProgressDialog();
		}
		
		
	};
	
	/**
	 * An order that already has a server id is kept in mOrderList and in the file so it can still
	 * be polled; an order without an id is not stored. After that, any pending order-id request is
	 * aborted.
	 */
	private void cancel() {
		
		if (mCurPayInfo != null) {
			
			if (!mCurPayInfo.mOrderID.equals("")) {
				synchronized (mOrderList) {
					mOrderList.put(mCurPayInfo.mOrderID, mCurPayInfo);
					
					save();
				}
			}
			
		}
		
		
		if (mRequestOrder != null) {
			mJSONHttpRequest.cancel(mRequestOrder);
			mRequestOrder = null;
		}
	}
	
	private void onError() {
		hideProgressDialog();
		ShowToast("网络错误，请重试.");
		cancel();
	}
	
	/**
	 * Reads the format written by save(): a count, then for each order two ints and five UTF
	 * strings. If the file is missing or truncated, reading stops silently and keeps the orders
	 * read so far. A stored server status of -1 becomes 0 so the order is polled. Name, price, uid
	 * and description are not stored, so they are empty for restored orders.
	 */
	private void load() {
		try (DataInputStream dis = new DataInputStream(new FileInputStream(new File(mActivity.getFilesDir(), mHistoryFileName)))) {
			
			int n = dis.readInt();
			for (int i = 0; i < n; i++) {
			
				PayInfo payinfo = new PayInfo();
				payinfo.mStatus = dis.readInt();
				payinfo.mServerStatus = dis.readInt();
				if (-1 == payinfo.mServerStatus) {
					payinfo.mServerStatus = 0;
				}
				payinfo.mProductId = dis.readUTF();
				payinfo.mOrderID = dis.readUTF();
				payinfo.mCBURL = dis.readUTF();
				payinfo.mChannelID = dis.readUTF();
				payinfo.mUserData = dis.readUTF();
				
				mOrderList.put(payinfo.mOrderID, payinfo);
			}
			
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Rewrites the whole file from mOrderList each time. Every caller shown holds the mOrderList
	 * lock, so the count written first matches the entries that follow. Write failures are only
	 * printed.
	 */
	private void save() {
		try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(mActivity.getFilesDir(), mHistoryFileName)))) {
			
			
			dos.writeInt(mOrderList.size());
			
			Enumeration<PayInfo> enumeration = mOrderList.elements();
			if (enumeration != null) {
				while (enumeration.hasMoreElements()) {
					
					PayInfo payinfo = enumeration.nextElement();
					
					dos.writeInt(payinfo.mStatus);
					dos.writeInt(payinfo.mServerStatus);
					dos.writeUTF(payinfo.mProductId);
					dos.writeUTF(payinfo.mOrderID);
					dos.writeUTF(payinfo.mCBURL);
					dos.writeUTF(payinfo.mChannelID);
					dos.writeUTF(payinfo.mUserData);
				}
			}
			
			dos.flush();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Collects orders that may be polled: mRequestCount is -1 or above 0, and mServerStatus is 0.
	 * A counted order loses one count on each call, even when it is not sent. Orders already in
	 * mRequestStatusList are skipped, so no order is queried twice at once. If nothing qualifies,
	 * no request is made and no timer is set, so polling pauses until something calls this again.
	 */
	private void requestOrderInfo() {
		
		if (mRequestScheduleTimer != null) {
			mRequestScheduleTimer.cancel();
		}
		
		mRequestScheduleTimer = null;
		
		Vector<PayInfo> requestlist = new Vector<PayInfo>();
		
		synchronized (mOrderList) {
			Enumeration<PayInfo> enu = mOrderList.elements();
			if (enu != null) {
				while (enu.hasMoreElements()) {
					
					PayInfo payinfo = enu.nextElement();

					if (-1 == payinfo.mRequestCount || payinfo.mRequestCount > 0) {
						
					} else {
						continue;
					}
					
					if (-1 != payinfo.mRequestCount) {
						payinfo.mRequestCount--;
					}
					
					if (payinfo.mServerStatus == 0) {
						synchronized (mRequestStatusList) {
							if (mRequestStatusList.get(payinfo.mOrderID) == null) {
								mRequestStatusList.put(payinfo.mOrderID, payinfo);
								requestlist.add(payinfo);
							}
						}
						
					} 
				}
			}
			
		}
		
		
		
		
		if (!requestlist.isEmpty()) {
			
			// Joins the order ids with commas; for example, ids A, B and C give "A,B,C". Model 2
			// asks for their statuses, and the list travels as user data so each listener outcome
			// can release these orders.
			String orders = "";
			
			for (int i=0; i<requestlist.size(); i++) {
				String orderid = requestlist.elementAt(i).mOrderID;
				orders += orderid;
				if (i != requestlist.size()-1) {
					orders += ",";
				}
			}
			
			List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
	        paramPairs.add(new BasicNameValuePair("model", "2"));
	        paramPairs.add(new BasicNameValuePair("payIds", orders));
			
			mJSONHttpRequest.request(Constants.mRequestURL, paramPairs, mGetOrdersStatusListener, requestlist);
			
		}
	}
	
	/**
	 * time is in milliseconds. The TimerTask runs on the timer's own thread, so it only posts
	 * REQUESTORDERINFO; the poll itself runs on mHandler's thread.
	 */
	private void scheduleNextRequest(int time) {
		if (mRequestScheduleTimer != null) {
			mRequestScheduleTimer.cancel();
		}
		
		mRequestScheduleTimer = new Timer();
		mRequestScheduleTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				
				mHandler.sendEmptyMessage(REQUESTORDERINFO);
				
			}
		}, time);
	}
	
	/**
	 * Every outcome of a poll removes the sent orders from mRequestStatusList and schedules the
	 * next poll after mRequestInterval, so a failed or cancelled reply does not stop polling.
	 */
	private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener() {
		
		@Override
		public void OnJSONRequestError(JSONHttpRequestStub stub, int responsecode) {
			
			Vector<PayInfo> requestlist = (Vector<PayInfo>)stub.mUserData;
			if (requestlist != null) {
				int n = requestlist.size();
				synchronized (mRequestStatusList) {
					for (int i=0; i<n; i++) {
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
					}
				}
				
			}
			
			scheduleNextRequest(mRequestInterval);
		}
		
		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub stub) {
			
			// The reply is an array of objects with payId and status; entries for unknown orders
			// or without both fields are skipped. Statuses 1 and 2 set the final status, so later
			// polls ignore the order, and queue a result for update(). Status 4 takes the order
			// out of mOrderList without queuing a result. If parsing fails midway, entries already
			// handled keep their changes.
			try {
				
				if (stub.mJSONArray != null) {
					
					JSONArray jsarray = stub.mJSONArray;
					
					synchronized (mOrderList) {
						for (int i=0; i<jsarray.length(); i++) {
							
							JSONObject item = jsarray.getJSONObject(i);
							
							if (item.has("payId") && item.has("status")) {
								String orderid = item.getString("payId");
								PayInfo payinfo = mOrderList.get(orderid);
								if (payinfo != null) {
									payinfo.mServerStatus = item.getInt("status");
									Log.v(TAG, payinfo.mOrderID + " : " + payinfo.mServerStatus);
									switch (payinfo.mServerStatus) {
										
										case 1: {
											//支付成功
											payinfo.mStatus = PayInfo.STATUS_SUCCESSFUL;
											synchronized (mNotifyList) {
												mNotifyList.add(payinfo);
												
											}
											break;
										}
										
										case 2: {
											payinfo.mStatus = PayInfo.STATUS_FAILED;
											synchronized (mNotifyList) {
												mNotifyList.add(payinfo);
											}
											break;
										}
										
										case 3: {
											// Status 3 and unknown statuses store 0 (pending),
											// the value requestOrderInfo() polls on, so the
											// order stays queued for the next query and nothing
											// is reported yet.
											payinfo.mServerStatus = 0;
											//不执行消息通知,等待再次查询结果;
											break;
										}
										case 4 :
											//将订单号数据从mOrderList删除
											mOrderList.remove(orderid);
											break;
											
										default:
											//订单未知
											payinfo.mServerStatus = 0;
											break;
									}
								}
							}
						}
					}
					
				}
				
			} catch (Exception e) {
				
			}
			
			Vector<PayInfo> requestlist = (Vector<PayInfo>)stub.mUserData;
			if (requestlist != null) {
				int n = requestlist.size();
				synchronized (mRequestStatusList) {
					for (int i=0; i<n; i++) {
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
					}
				}
				
			}
			
			scheduleNextRequest(mRequestInterval);
			
		}
		
		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub stub) {
			
			Vector<PayInfo> requestlist = (Vector<PayInfo>)stub.mUserData;
			if (requestlist != null) {
				int n = requestlist.size();
				synchronized (mRequestStatusList) {
					for (int i=0; i<n; i++) {
						mRequestStatusList.remove(requestlist.elementAt(i).mOrderID);
					}
				}
				
			}
			
			scheduleNextRequest(mRequestInterval);
		}
	};
	 
    /**
     * Result 0 stores the session and reports LOGIN. -21 (failure) and -20 (cancel) report 0. Any
     * other code changes nothing and reports nothing.
     */
    public void doLogin(){
    	
    	 BDGameSDK.login(new IResponse<Void>() {
             @Override
             public void onResponse(int resultCode, String resultDesc, Void extraData) {

                 /* 注意：登录失败时时resultCode不是0，错误码请参考 resultDesc内容 */
                 switch (resultCode) {
                     case 0:
                    	 
                    	 String UserId = BDGameSDK.getLoginUid();
                    	 String SessionId = BDGameSDK.getLoginAccessToken();
    					
    					Session = getJsonStr("duoku", UserId, Constants.AppId, SessionId);
    					
    					Log.v(TAG, "登陆成功");
                    	 
                    	 loginStatus = LOGIN;
     					isLogined = true;
     					mNeedNotifyLoginStatus = true;
                         break;
                     case -21:
                    	 Log.v(TAG, "登陆失败 +  --resultDesc--> : " + resultDesc);
                    	 
                    	 loginStatus = 0;
    					isLogined = false;
    					mNeedNotifyLoginStatus = true;
                    	 
                         break;
                     case -20:
                    	 Log.v(TAG, "取消登陆");
                    	 
                    	 loginStatus = 0;
     					isLogined = false;
     					mNeedNotifyLoginStatus = true;
                         break;
                     default:
                         break;
                 }
             }
         });

    }
    
    /**
     * Clears the local session and login flag right after the SDK call, whatever the SDK does with
     * the logout.
     */
    public void doLogout(){
    	
    	BDGameSDK.logout();
    	
    	Session = null;
		isLogined = false;
    }
    
    /**
     * Payment results: 0 (success) and -32 (result unknown) mark the order pending and poll the
     * server, so only the server status settles it. -31 (failure) and -30 (cancel) queue a failed
     * result at once. Other codes are only logged. Each handled case clears mCurPayInfo.
     */
    public void doPay() {
    	
    	Log.v(TAG, "doPay()");
    	
    	PayOrderInfo payOrderInfo = buildOrderInfo();
    	
        if (payOrderInfo == null) {
            return;
        }
        
        BDGameSDK.pay(payOrderInfo, null, new IResponse<PayOrderInfo>() {

            @Override
            public void onResponse(int resultCode, String resultDesc, PayOrderInfo extraData) {
                String resultStr = "";
                switch (resultCode) {
                    case 0:
                        resultStr = "支付成功:" + resultDesc;
                        
                        if (mCurPayInfo != null) {
                			mCurPayInfo.mServerStatus =  0;
                			// Starts a poll over every eligible order in mOrderList, not only this
                			// one.
                			requestOrderInfo();
                			mCurPayInfo = null;
                			
                		}
                        
                        break;
                    case -31:
                        resultStr = "支付失败：" + resultDesc;
                        
                        if (mCurPayInfo != null) {
                			mCurPayInfo.mServerStatus = 2;
                			mCurPayInfo.mStatus = PayInfo.STATUS_FAILED;
                			synchronized (mNotifyList) {
                				mNotifyList.add(mCurPayInfo);
							}
                			mCurPayInfo = null;
                		}
                        
                        break;
                    case -30:
                        resultStr = "取消支付";
                        
                        if (mCurPayInfo != null) {
                			mCurPayInfo.mServerStatus = 2;
                			mCurPayInfo.mStatus = PayInfo.STATUS_FAILED;
                			synchronized (mNotifyList) {
                				mNotifyList.add(mCurPayInfo);
							}
                			mCurPayInfo = null;
                		}
                        
                        break;
                    case -32:
                        resultStr = "订单已经提交，支付结果未知";
                        
                        if (mCurPayInfo != null) {
                			mCurPayInfo.mServerStatus =  0;
                			requestOrderInfo();
                			
                			mCurPayInfo = null;
                			
                		}
                        
                        break;
                }
                Log.v(TAG, resultStr);
            }
        });
        
        Log.v(TAG, "doPay END");
    }
    
	/**
	 * If the price does not parse, a failed result is queued and null is returned, so doPay stops.
	 * DecimalFormat.parse reads only the leading number, so "12abc" gives 12, while "abc" throws.
	 */
	private PayOrderInfo buildOrderInfo() {
        PayOrderInfo payOrderInfo = null;
        
        DecimalFormat format_d = new DecimalFormat("#.##");
        float value;
        try {
			value = format_d.parse(mCurPayInfo.mPrice).floatValue();
		} catch (ParseException e) {
			
			e.printStackTrace();
			
			if (mCurPayInfo != null) {
    			mCurPayInfo.mServerStatus = 2;
    			mCurPayInfo.mStatus = PayInfo.STATUS_FAILED;
    			synchronized (mNotifyList) {
    				mNotifyList.add(mCurPayInfo);
				}
    			mCurPayInfo = null;
    		}
			Log.v(TAG, "金额格式错误");
			
			return payOrderInfo;
		}
        
        // Price text is converted to cents, for example "6" gives 600 and "12.5" gives 1250. Any
        // fraction of a cent is rounded.
        int money = Math.round(value * 100);
        
        String cpOrderNumber = mCurPayInfo.mOrderID;
        String productName = mCurPayInfo.mName;
        String priceCent = String.valueOf(money);
        if (TextUtils.isEmpty(priceCent)) {
            priceCent = "0";
        }
        int rate = 1;
        String extInfo = "";

        payOrderInfo = new PayOrderInfo();
        // The server's payId becomes the SDK's cooperator order serial. This links the SDK payment
        // to the order that the status polls ask about.
        payOrderInfo.setCooperatorOrderSerial(cpOrderNumber);
        payOrderInfo.setProductName(productName);
        payOrderInfo.setTotalPriceCent(Long.parseLong(priceCent));
        payOrderInfo.setRatio(rate);
        payOrderInfo.setExtInfo(extInfo);

        return payOrderInfo;
    }
	
	 
	 /**
	  * Cancels the poll timer so no REQUESTORDERINFO is posted afterwards, then releases the SDK.
	  */
	 public void onDestroy() {
		 if (mRequestScheduleTimer != null) {
			 mRequestScheduleTimer.cancel();
		 }
		 BDGameSDK.destroy();
	 }
	 
	 /**
	  * Forwards the activity's resume to analytics and the ad page. onPause reaches only
	  * analytics, and onStop reaches only the ad page.
	  */
	 public void onResume() {
		 if (mActivityAnalytics != null) {
			 mActivityAnalytics.onResume();
		 }
		 if (mActivityAdPage != null) {
			 mActivityAdPage.onResume();
		 }
	 }
	 
	 public void onPause() {
		 if (mActivityAnalytics != null) {
			 mActivityAnalytics.onPause();
		 }
	 }
	 
	 public void onStop() {
		 if (mActivityAdPage != null) {
			 mActivityAdPage.onStop();
		 }
	 }
}
