/*
 * Holder for an access code with its operator type, number, expiry and save time.
 */
package cn.com.chinatelecom.account.lib.base.model;

public class CodeInfo {
	public String accessCode;
	public String operatorType;
	
	public String number;

	/**
	 * 过期时间
	 */
	public long expiredTime = 0;

    /**
     * 缓存时间
     */
    public long saveTime = 0;

    @Override
    public String toString() {
        // Label and value pairs are joined with no separators between them.
        return "acode:" + accessCode + "operatorType:" + operatorType + "number:" + number
                   + "mExpiredTime:" + expiredTime + "mSaveTime:" + saveTime;
    }

}
