/*
 * Lets the user pay for one order through either Alipay or WeChat QR payment, with the order's
 * price and id arriving as intent extras. The Alipay button fills an AliPayParam and runs
 * AlipayCore.StartAliPay on a new thread; on success the returned QR address is sent to Unity. The
 * WeChat button fills a WeChatQrPayParam and calls WeChatQrPayCore.StartQrPay from the click
 * handler. On success the returned string is drawn as a QR bitmap, saved as a PNG under the app's
 * external files directory and passed to Unity as a file URI. Both callbacks finish the activity
 * whatever the outcome.
 */
package com.calmedor.generalpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calmedor.generalpay.aipay.AliPayParam;
import com.calmedor.generalpay.aipay.AlipayConfig;
import com.calmedor.generalpay.aipay.AlipayCore;
import com.calmedor.generalpay.wechatqrpay.WeChatQrPayConfig;
import com.calmedor.generalpay.wechatqrpay.WeChatQrPayCore;
import com.calmedor.generalpay.wechatqrpay.WeChatQrPayParam;
import com.calmedor.mj.Android2UnityMessageFunctions;
import com.calmedor.mj.MJActivity;
import com.calmedor.mj.R;
import com.calmedor.mj.utils.Utils;
import com.calmedor.xmthirdpay.ThirdPayConfig;

import java.io.FileOutputStream;

import net.glxn.qrgen.android.QRCode;

public class GenneralPaySelectActivity extends Activity {
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.paymentselect);
		// Touches outside the window do not close it; the pay callbacks are what call finish().
		setFinishOnTouchOutside(false);
		
		
		// Bundle.getInt yields 0 and getString yields null when a key is absent, so a missing
		// price becomes 0 and a missing order id becomes null.
		Bundle mBundle = getIntent().getExtras();
		ximiPrice =  mBundle.getInt("ximiPrice");
		orderId = mBundle.getString("orderId");
		
		bgLayout = (RelativeLayout)findViewById(R.id.bglayout);
		
		mAliPayButton = (ImageButton)findViewById(R.id.alipay_button);
		mWeChatQrPayButton = (ImageButton)findViewById(R.id.wechatpay_button);
		
		mAliPayButton.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				final AliPayParam aliPayParam = new AliPayParam();
				// Alipay gets the price unscaled, in yuan; the WeChat request below multiplies it
				// by 100.
				aliPayParam.total_fee =  ximiPrice;	
				aliPayParam.service = "alipay.acquire.precreate";
				aliPayParam.alipay_ca_request = "2";
				aliPayParam.out_trade_no = orderId;
				aliPayParam.product_code = "QR_CODE_OFFLINE";
				aliPayParam.subject = ThirdPayConfig.getProductNameByPrice(ximiPrice);
				aliPayParam.notify_url = AlipayConfig.notifyUrl;	
				
				
				// StartAliPay runs on a new worker thread instead of the UI thread that delivered
				// the click.
				new Thread()
				{
					public void run()
					{
						AlipayCore.StartAliPay(aliPayParam, new GenneralPayListenner() 
						{
							@Override
							public void OnPayResult(GenerateOrderStatus orderstatus,String PayParam) 
							{
								switch (orderstatus) 
								{
									case ORDER_GEN_SUCCUCES:
									{
										
										//将二维码地址发送至unity界面。
										Android2UnityMessageFunctions.ShowAliPayQrCode(PayParam);
									}
									break;
									case ORDER_GEN_FAILED:
									{
										Log.i("AlipayCore.StartAliPay","ORDER_GEN_FAILED");
									}
									break;
								}
								// Reached after either case, so a failed order also closes the
								// screen.
								GenneralPaySelectActivity.this.finish();
							}
						});
					}
				}.start();
			}
		});
		
		mWeChatQrPayButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				WeChatQrPayParam aWeChatQrPayParam = new WeChatQrPayParam();
				aWeChatQrPayParam.body = ThirdPayConfig.getProductNameByPrice(ximiPrice);
				aWeChatQrPayParam.nonce_str = Utils.getRandomString();
				aWeChatQrPayParam.out_trade_no = orderId;
				aWeChatQrPayParam.product_id = orderId;
				aWeChatQrPayParam.spbill_create_ip = Utils.getIpAddress();
				// WeChat takes the amount in fen: a price of 6 is sent as 600.
				aWeChatQrPayParam.total_fee = ximiPrice * 100;	
				aWeChatQrPayParam.trade_type = "NATIVE";	
				aWeChatQrPayParam.notify_url = WeChatQrPayConfig.notifyUrl;	
				
				
				// Unlike the Alipay call, this one is made directly on the UI thread that
				// delivered the click.
				WeChatQrPayCore.StartQrPay(aWeChatQrPayParam, new GenneralPayListenner() 
				{
					@SuppressLint("NewApi")
					@Override
					public void OnPayResult(GenerateOrderStatus orderstatus,String PayParam) 
					{
						switch (orderstatus) 
						{
							case ORDER_GEN_SUCCUCES:
							{
								 // Encodes the returned payment string into a QrCodeWidth by
								 // QrCodeHeight bitmap, which is 400 by 400 pixels by default.
								 Bitmap mBitmapWeChatQrCode = QRCode.from(PayParam).withSize(QrCodeWidth, QrCodeHeight).bitmap();
		                            try 
		                            {
		                            	//保存二维码图片。
		                            	// 外部存储不可用时getExternalFilesDir为null, 同写入失败处理。
		                            	String QrSavePath = MJActivity.getInstance().getExternalFilesDir(null).getPath();
		                            	// The file name is fixed, so each WeChat payment
		                            	// overwrites the image saved by the one before.
		                            	QrSavePath += "/qr_code.png";
		                            	FileOutputStream out = new FileOutputStream(QrSavePath);
		                            	
		                            	mBitmapWeChatQrCode.compress(Bitmap.CompressFormat.PNG, 100, out);
		                            	
		                            	out.flush();
		                            	out.close();
		                            	
		                            	// Unity receives a file URI built from the absolute path
		                            	// rather than the bare path.
		                            	QrSavePath = "file:///"+ QrSavePath;
		                            	
		                            	Log.i("wechat pay", "this QrCode Save at="+QrSavePath);
		                            	Android2UnityMessageFunctions.ShowWeChatQrCode(QrSavePath);
									}
									catch (Exception e) 
									{
										// Any failure, including a null external files directory,
										// only prints the stack trace; Unity gets no image, but
										// the activity still finishes.
										e.printStackTrace();
									}
									finally
									{
		                            	// The bitmap is recycled whether or not saving worked,
		                            	// since only the PNG on disk is handed on.
		                            	if (!mBitmapWeChatQrCode.isRecycled()) 
		                            	{
		                            		mBitmapWeChatQrCode.recycle();
									    }
									}
							}
							break;
							case ORDER_GEN_FAILED:
							{
								Log.i("WeChatQrPayCore.StartQrPay","ORDER_GEN_FAILED");
							}
							break;
						}	
						GenneralPaySelectActivity.this.finish();
					}
				});
			}
		    });
	};
	
	public int ximiPrice = 0;//消耗的喜米数量。
	public String orderId = "";//订单号码
	public int QrCodeWidth = 400;//二维码宽
	public int QrCodeHeight = 400;//二维码高
	private float density = 0.0f;

	private ImageButton mAliPayButton;
	private ImageButton mWeChatQrPayButton;
	
	private RelativeLayout bgLayout;
	private ImageView slectWordView;
	private ImageView zhifubaoView;
	private ImageView zhifubaowordView;
	private ImageView wechatiView;
	private ImageView wechatwordView;
	
		
}
