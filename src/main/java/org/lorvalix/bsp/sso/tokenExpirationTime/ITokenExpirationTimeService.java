package org.lorvalix.bsp.sso.tokenExpirationTime;

/**
 * Token过期时间服务
 */
public interface ITokenExpirationTimeService {

	/**
	 * 获取Token过期截至时间
	 */
	public String getTokenExpirationTime();
	/**
	 * 判断Token是否有效
	 * @return 有效时返回false，失效时返回true
	 */
	public boolean isExpired(String expirationTime);

}
