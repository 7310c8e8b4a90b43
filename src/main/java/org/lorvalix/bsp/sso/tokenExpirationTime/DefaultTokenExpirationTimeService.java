/*
 * Issues expiration times as epoch milliseconds 30 minutes (1,800,000 ms) ahead, and checks them
 * against the current clock.
 */
package org.lorvalix.bsp.sso.tokenExpirationTime;

import java.util.Calendar;

/**
 * 默认实现
 */
public class DefaultTokenExpirationTimeService implements ITokenExpirationTimeService{
	private long valideTime = 1000 * 60 * 30;//Token过期时间,单位为毫秒
	public String getTokenExpirationTime() {
		Calendar calendar = Calendar.getInstance();
		return Long.toString(calendar.getTimeInMillis()+valideTime);
	}
	
	public boolean isExpired(String expirationTime) {
		try {
			long now = Calendar.getInstance().getTimeInMillis();
			// A value equal to now still counts as valid, while null or non-numeric text falls
			// into the catch and counts as expired.
			long expirationTimeLong = Long.parseLong(expirationTime);
			if (now > expirationTimeLong) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return true;
		}
	}
}
