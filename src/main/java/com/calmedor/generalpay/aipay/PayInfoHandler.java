/*
 * Parses an Alipay XML reply with SAX into a single PayInfo, which is read back through getPayInfo
 * after the parse. startDocument creates a fresh PayInfo and text buffer, and characters appends
 * element text into that buffer. endElement copies the buffer into the matching PayInfo field and
 * clears it, but only once an alipay element has started. Inside request, each param element is
 * identified by its name attribute, which is remembered in startElement and checked when the
 * element ends.
 */
package com.calmedor.generalpay.aipay;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

//这个是一个SAX解析Xml的Handler类
public class PayInfoHandler extends DefaultHandler {

	// 为我们bean对象声明一个全局变量
	private StringBuilder currentDataBuilder;
	private PayInfo payInfo;
	private ArrayList<PayInfo> payInfoList;
	private Boolean startRequest = false;
	private Boolean startResponse = false;
	/**
	 * Set when an alipay element opens; until then endElement neither stores fields nor clears the
	 * buffer.
	 */
	boolean bStartElement = false;
	boolean bError = false;
	
	/**
	 * Name attribute of the latest param element seen after request opened; endElement uses it to
	 * route the param's text.
	 */
	String paramname = "";
	
	public ArrayList<PayInfo> getPayInfoList() {
		return payInfoList;
	}

	/**
	 * Null until a parse has started, since the PayInfo is created in startDocument.
	 */
	public PayInfo getPayInfo() {
		return payInfo;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// StringBuilder 用来存放元素内容
		payInfo = new PayInfo();
		currentDataBuilder = new StringBuilder();
	}
	@Override
	public void endDocument() throws SAXException {

	}
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Matching is on localName, which SAX fills only when namespace processing is on, so the
		// parser must be namespace-aware.
		if (localName.equalsIgnoreCase("alipay")) {
			bStartElement = true;//alipay
		}else if (localName.equalsIgnoreCase("request")) { //request
			startRequest = true;
		}else if (localName.equalsIgnoreCase("param") && startRequest) { // request 中的参数名
			paramname = attributes.getValue("name");
		}else if (localName.equalsIgnoreCase("response")) { //response
			startResponse = true;
		}
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// SAX may deliver one element's text in several chunks, hence appending instead of
		// assigning.
		currentDataBuilder.append(ch, start, length); // 将遍历到的元素内容追加到StringBuilder对象中
	}
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (bStartElement) {
			// Holds all text received since the buffer was last cleared, untrimmed, so surrounding
			// whitespace is part of the value.
			String currentData = currentDataBuilder.toString();
			//错误处理
			if (localName.equalsIgnoreCase("is_success")) {
				payInfo.setIsSuccess(currentData);
				// "T" in any case clears bError; any other value, or an error element, sets it.
				if (currentData.equalsIgnoreCase("T"))
				{
					bError = false;
				}else {
					bError = true;
				}
			}else if (localName.equalsIgnoreCase("error")) {
				bError = true;
			}
			//反馈信息处理
			else if (localName.equalsIgnoreCase("param")) { 
				//requet参数
				if (paramname.equalsIgnoreCase("body")) {
					payInfo.setBody(currentData);
				}else if (paramname.equalsIgnoreCase("operator_id")) {
				}else if (paramname.equalsIgnoreCase("subject")) {
				}else if (paramname.equalsIgnoreCase("sign_type")) { 
				}else if (paramname.equalsIgnoreCase("out_trade_no")) {
				}else if (paramname.equalsIgnoreCase("royalty_parameters")) {
				}else if (paramname.equalsIgnoreCase("royalty_type")) {
				}else if (paramname.equalsIgnoreCase("total_fee")) {
					payInfo.setPayFee(currentData);
				}else if (paramname.equalsIgnoreCase("partner")) {
				}else if (paramname.equalsIgnoreCase("quantity")) {
				}else if (paramname.equalsIgnoreCase("alipay_ca_request")) {
				}else if (paramname.equalsIgnoreCase("sign")) {
				}else if (paramname.equalsIgnoreCase("goods_detail")) {
				}else if (paramname.equalsIgnoreCase("_input_charset")) {
				}else if (paramname.equalsIgnoreCase("price")) {
				}else if (paramname.equalsIgnoreCase("it_b_pay")) {
				}else if (paramname.equalsIgnoreCase("product_code")) {
				}else if (paramname.equalsIgnoreCase("service")) {
				} else if (paramname.equalsIgnoreCase("seller_id")) {
				}else if (paramname.equalsIgnoreCase("seller_email")) {
				}else if (paramname.equalsIgnoreCase("extend_params")) {
				}
			}else if (localName.equalsIgnoreCase("result_code")) {
				// 返回码
				payInfo.setResultCode(currentData);
				if (currentData.equalsIgnoreCase("SUCCESS"))
				{
				}
			}else if (localName.equalsIgnoreCase("detail_error_code")) {
				
			}else if (localName.equalsIgnoreCase("detail_error_des")) {
				
			}else if (localName.equalsIgnoreCase("sign")) {
				
			}else if (localName.equalsIgnoreCase("sign_type")) {
				
			}else if (localName.equalsIgnoreCase("out_trade_no")) {
				// Reached only for an out_trade_no element, since a param named out_trade_no is
				// handled by the param branch above.
				payInfo.setOutTradeNo(currentData);
			}else if (localName.equalsIgnoreCase("pic_url")) {
				// pic_url fills pic and small_pic_url fills picSmall; qr_code matches but is not
				// stored.
				payInfo.setPic(currentData);
			}else if (localName.equalsIgnoreCase("qr_code")) {
			}else if (localName.equalsIgnoreCase("small_pic_url")) {
				payInfo.setPicSmall(currentData);
			}else if (localName.equalsIgnoreCase("voucher_type")) {
				
			}
			// 每次增加完元素之后，我们要复位StringBuilder，利于下一次重新使用。
			currentDataBuilder.setLength(0);
		}
	}
}
