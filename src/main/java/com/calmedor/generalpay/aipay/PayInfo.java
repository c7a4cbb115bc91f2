/*
 * Holds the fields read from an Alipay reply; PayInfoHandler fills one through the setters while
 * parsing. Each field starts as a non-null string, so unset values read as empty text. The
 * exception is is_success, which defaults to "F" and so reads as failed. payTime is stored from
 * UtilDate.getDateFormatter(), both in the full constructor and in setPayTime.
 */
package com.calmedor.generalpay.aipay;

public class PayInfo {
	private String is_success = "F";// T/F 接口调用是否成功
	private String errorMessage = "";// 错误代码
	private String result_code = "";// 支付宝的返回码 SUCCESS/FAIL
	private String pic = "";// 二维码地址
	private String pic_small = "";// 二维码地址（小）
	private String trade_no = "";// 支付宝的交易号
	private String out_trade_no = "";// 订单号
	/**
	 * Filled from the request's body param by PayInfoHandler.
	 */
	private String body = "";   
	
	private String fee = "";   
	
	private String payTime = ""; 

	public PayInfo() {

	}

	public PayInfo(String tIsSuccess, String tError, String tResultCode,
			String urlPic, String urlPicSmall, String tTradeNo,
			String tOutTradeNo, String tBody, String tFee, String tPayTime) {
		is_success = tIsSuccess;
		errorMessage = tError;
		result_code = tResultCode;
		pic = urlPic;
		pic_small = urlPicSmall;
		trade_no = tTradeNo;
		out_trade_no = tOutTradeNo;
		body = tBody;
		fee = tFee;
		payTime = UtilDate.getDateFormatter();
	}

    public void setIsSuccess(String isSuccess) {
        this.is_success = isSuccess;
    }
    public String getIsSuccess() {
        return this.is_success;
    }

	public void setErrorMessage(String error) {
		this.errorMessage = error;
	}

	/**
	 * Returns the value stored by setErrorMessage.
	 */
	public String getError() {
		return this.errorMessage;
	}
	
	public void setResultCode(String resultCode) {
		this.result_code = resultCode;
	}

	public String getResultCode() {
		return this.result_code;
	}

	public void setPic(String urlPic) {
		this.pic = urlPic;
	}

	public String getPic() {
		return this.pic;
	}

	public void setPicSmall(String urlPicS) {
		this.pic_small = urlPicS;
	}

	public String getPicSmall() {
		return this.pic_small;
	}

	public void setTradeNo(String tradeno) {
		this.trade_no = tradeno;
	}

	public String getTradeNo() {
		return this.trade_no;
	}

	public void setOutTradeNo(String outtradeno) {
		this.out_trade_no = outtradeno;
	}

	public String getOutTradeNo() {
		return this.out_trade_no;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBody() {
		return this.body;
	}

	/**
	 * Stores total_fee as the received text, e.g. "6"; no numeric parsing happens here.
	 */
	public void setPayFee(String tFee) {
		this.fee = tFee;
	}

	public String getPayFee() {
		return this.fee;
	}

	public void setPayTime(String tPayTime) {
		this.payTime = UtilDate.getDateFormatter();
	}

	public String getPayTime() {
		return this.payTime;
	}
	
	/**
	 * Named ToString, so it does not override Object.toString; string concatenation of a PayInfo
	 * does not use it, and it must be called by name.
	 */
	public String ToString() {
		String tS = "";
		tS += " is_success=" + is_success;
		tS += " errorMessage=" + errorMessage;
		tS += " result_code=" + result_code;
		tS += " pic=" + pic;
		tS += " pic_small=" + pic_small;
		tS += " trade_no=" + trade_no;
		tS += " out_trade_no=" + out_trade_no;
		tS += " body=" + body;
		tS += " fee=" + fee;
		tS += " payTime=" + payTime;
		return tS;
	}
	
}
