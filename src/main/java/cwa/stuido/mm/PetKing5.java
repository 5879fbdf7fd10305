/*
 * PetKing5 is the game's activity. On creation it stores itself as a static instance, initialises
 * the game SDK and the in-app purchase client, installs the game MIDlet and creates two static
 * handlers. noticeHandler turns message codes into reward toasts or SMS sender state changes.
 * sendHandler and yidongmmBuy both turn an index into a pay code and start an order for it, and
 * the results go to the IAP listener. onResume resets SMS sender state 2 to -1.
 */
package cwa.stuido.mm;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.aspire.demo.IAPHandler;
import com.aspire.demo.IAPListener;
import com.wiyun.game.WiGame;

import javax.microedition.lcdui.CwaActivity;

import main.GameRun;
import main.SMSSender;
import main.XConnection;

import mm.vending.Purchase;

public class PetKing5 extends CwaActivity {
	private static final String APPID = "YOUR_MM_APP_ID";
	private static final String APPKEY = "YOUR_MM_APP_KEY";
	XConnection instance;

	private Purchase purchase;
	private IAPListener listener;
	private ProgressDialog mProgressDialog;
	public static PetKing5 peking;
	/**
	 * After onCreate this returns the running activity. Before it, the object created here has not
	 * been through onCreate, so its purchase client and handlers are not set up.
	 */
	public static PetKing5 getinstance(){
		if(peking==null){
			peking = new PetKing5();
		}
		return peking;
	}
	public static Handler noticeHandler;
	public static Handler sendHandler;
	private String[] payCodes = {"30000262246001","0","0","30000262246002","30000262246003","30000262246004","30000262246005","30000262246006"};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned first, so getinstance returns this running activity from then on.
		peking = this;
		WiGame.init(this, APP_KEY, SECRET_KEY, "1.0", false, false);
		setFullWindow(true);
		super.onCreate(savedInstanceState);
		instance = new XConnection();
		setMIDlet(instance);
		setContentView();

		mProgressDialog = new ProgressDialog(this);
		IAPHandler iapHandler = new IAPHandler(this);
		listener = new IAPListener(this, iapHandler);
		// Order results are delivered to listener, which was built with iapHandler and this
		// activity.
		purchase = new Purchase(this, APPID, APPKEY, true);
		purchase.init(listener);
		/**
		 * 通知hendler
		 */
		noticeHandler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				Log.e("","这个msg，what是"+msg.what);
				// Code 0 shows two long toasts, 1 shows the coin toast with GameRun.increseMoney,
				// and 3 and 4 store that code as the SMS sender state. Any other code only reaches
				// the log line.
				switch(msg.what){
				case 0: 
				
					Toast.makeText
					(PetKing5.this, "每月连续五天登陆最高可获1000金哦！", Toast.LENGTH_LONG).show();
					Toast.makeText
					(PetKing5.this, "恭喜您获得金币"+GameRun.increseMoney, Toast.LENGTH_LONG).show();
					break;
				case 1:
					Toast.makeText
					(PetKing5.this, "恭喜您获得金币"+GameRun.increseMoney, Toast.LENGTH_LONG).show();
					break;
				case 3:
					SMSSender.getInstance().setSendSms((byte)3);
					break;
				case 4:
					SMSSender.getInstance().setSendSms((byte)4);
					break;
				}
				super.handleMessage(msg);
			};
		};
		
		// msg.what indexes payCodes, so it has to be 0 to 7. A larger value throws
		// ArrayIndexOutOfBoundsException on the handler's thread. Entries 1 and 2 hold "0".
		sendHandler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				Log.e("","这个地方的计费代码是"+payCodes[msg.what]);
				// Orders a quantity of one, with the same listener that purchase.init received.
				purchase.checkAndOrder(payCodes[msg.what], 1, listener);
				super.handleMessage(msg);
			};
		};
	
	}

	/**
	 * @param buyPoint 商品点
	 */
	public void yidongmmBuy(int buyPoint) {
		// buyPoint indexes payCodes for the log line and the order, so it has to be 0 to 7.
		Log.e("","这个地方的计费代码是"+payCodes[buyPoint]);
		purchase.checkAndOrder(payCodes[buyPoint], 1, listener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

    private static final String APP_KEY = "YOUR_WIYUN_APP_KEY";
    private static final String SECRET_KEY = "YOUR_WIYUN_SECRET_KEY";
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// When the activity comes back to the foreground, SMS state 2 is cleared to -1, while any
		// other state is kept.
		if (SMSSender.getInstance().getSendSms() == 2) {
			SMSSender.getInstance().setSendSms((byte) -1);
		}
		super.onResume();
	}

	public ProgressDialog getProgressDialog() {
		return mProgressDialog;
	}
}
