/*
 * Forwards the third-party login result and the WeChat and Alipay QR code URLs to the Unity
 * callbacks named here, through Android2UnityMessage.
 */
package com.calmedor.mj;

public class Android2UnityMessageFunctions {

	/**
	 * 第三方登陆结果
	 */
	public static void ThirdLoginResult(boolean value) {
		Android2UnityMessage.CallUnity3DFuntion("LoginThirdSDKCallBack", value);
	}

	public static void ShowWeChatQrCode(String url){
		Android2UnityMessage.CallUnity3DFuntion("ShowWeChatQRCodeCallBack",url);
	}

	public static void ShowAliPayQrCode(String url){
		Android2UnityMessage.CallUnity3DFuntion("ShowAliPayQRCodeCallBack",url);
	}

}
