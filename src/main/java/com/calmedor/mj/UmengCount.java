/*
 * Sends an analytics event: if type's text equals eventId after trimming, the event is sent alone
 * (5, " 5 " gives "5"); otherwise type is the event and eventId its label. Pending events are then
 * flushed.
 */
package com.calmedor.mj;

import com.umeng.analytics.MobclickAgent;

public class UmengCount {
	
	public static void count(int type, String eventId) {
		
		String idString = String.valueOf(type);
		
		if (idString.trim().equals(eventId.trim())) {
			MobclickAgent.onEvent(MJActivity.getInstance(), eventId);
		}
		else {
			MobclickAgent.onEvent(MJActivity.getInstance(), idString.trim(), eventId.trim());
		}
			
		MobclickAgent.flush(MJActivity.getInstance());
	}

}
