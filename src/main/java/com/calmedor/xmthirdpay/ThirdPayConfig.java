/*
 * Holds the signed-in user's id and nickname in static fields shared by the whole app, and names
 * products by price.
 */
package com.calmedor.xmthirdpay;

/**
 * 第三方登录的用户信息; 登录前为空字符串
 */
public class ThirdPayConfig {
	private static String userid = "";
	private static String userNickName = "";

	public static void setUser(String id, String nickName) {
		userid = id;
		userNickName = nickName;
	}

	public static String getUserid() {
		return userid;
	}

	public static String getUserNickName() {
		return userNickName;
	}

	// 商品名称, 包含金额(元)
	public static String getProductNameByPrice(int price) {
		// For price 6 this gives 麻将充值6元.
		return "麻将充值" + price + "元";
	}
}
