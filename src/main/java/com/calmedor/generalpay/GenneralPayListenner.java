/*
 * Callback reporting whether a payment order was generated, with its result string.
 */
package com.calmedor.generalpay;

public interface GenneralPayListenner
{
	public void OnPayResult(GenerateOrderStatus orderstatus,String PayParam);
	
	enum GenerateOrderStatus
	{
		ORDER_GEN_SUCCUCES ,
		ORDER_GEN_FAILED;
	}

}
