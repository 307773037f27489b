/*
 * Listens for incoming-SMS broadcasts and pulls the messages out of the intent through reflection.
 * When the first message's body contains a fixed keyword, its first run of digits is taken as a
 * verification code. Only a code of exactly six digits is forwarded, as an
 * AuthActivity.MSG_WHAT_AUTH_CODE message carrying the code under MSG_KEY_AUTH_CODE, to the
 * Handler given at construction. With a null handler nothing is sent.
 */
package cn.com.chinatelecom.account.lib.base.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSReceiver extends BroadcastReceiver {
	private Handler handler = null;

	public SMSReceiver(Handler handler) {
		this.handler = handler;
	}

	private void notifyAuthCode(String authCode) {
		if (null == handler) {
			return;
		}
		logDebug("[notifyAuthCode]");
		// 通知
		Message msg = new Message();
		msg.what = AuthActivity.MSG_WHAT_AUTH_CODE;
		Bundle bundle = new Bundle();
		bundle.putString(AuthActivity.MSG_KEY_AUTH_CODE, authCode);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Walks Telephony's nested classes by simple name to reach Sms.Intents, then calls its static
	 * getMessagesFromIntent. Any failure along the way is caught and yields null, which onReceive
	 * treats as "no message".
	 */
	private SmsMessage[] extractSmsMessages(Intent intent) {
		try {
			// 通过反射调用 Telephony.Sms.Intents.getMessagesFromIntent
			Class<?> telephonyCls = ReflectUtils.loadClass("android.provider.Telephony");
			Class<?>[] telephonyClss = telephonyCls.getDeclaredClasses();
			if (null == telephonyClss) {
				return null;
			}
			Class<?> smsCls = null;
			for (Class<?> cls : telephonyClss) {
				if (cls.getSimpleName().equals("Sms")) {
					smsCls = cls;
					break;
				}
			}
			Class<?>[] smsClss = smsCls.getDeclaredClasses();
			if (null == smsClss) {
				return null;
			}
			Class<?> intentsCls = null;
			for (Class<?> cls : smsClss) {
				if (cls.getSimpleName().equals("Intents")) {
					intentsCls = cls;
					break;
				}
			}
			Method method = ReflectUtils.findMethod(intentsCls,"getMessagesFromIntent",
					Intent.class);
			if (null == method) {
				return null;
			}
			// intentsCls is passed only as the receiver; invoke ignores it because the target
			// method is static.
			return (SmsMessage[]) ReflectUtils.invokeMethod(intentsCls,
					null, method, intent);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the first maximal digit run, so "code 123456, valid 5 min" gives "123456". With no
	 * digits it returns "", which the length check in onReceive rejects.
	 */
	private String extractAuthCode(String smsBody){
		try {
			Pattern pattern = Pattern.compile("\\d+");
			Matcher matcher = pattern.matcher(smsBody);
			if (matcher.find()) {
				return matcher.group(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private void logDebug(String message) {
		Log.v("ContentValues", "[SMSReceiver]" + message);
	}

	private boolean isNumeric(String str) {
		if (str.matches("[0-9]+")) {
			return true;
		}
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("TEaccount", "SMSReceiver onReceive");
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();
		// Accepts the standard SMS-received action plus two fixed vendor action strings; any other
		// action is ignored.
		if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action) || "com.android.mms.transaction.ICC_SMS_RECEIVED".equals(action) || "hmct.intent.action.VERIFY_SMS_RECEIVED".equals(action)) {
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				return;
			}

			// 提取短信消息
			SmsMessage[] msgs = extractSmsMessages(intent);
			// Only the first message part is examined; later parts are never read.
			if (msgs == null || msgs.length <= 0 || msgs[0] == null) {
				return;
			}
			SmsMessage msg = msgs[0];
			String msgBody = msg.getDisplayMessageBody();// 短信正文
			String msgPhoneNumber = null;// 短信发件人
			// The sender is read only when the keyword is present, so a null sender below also
			// means "keyword absent" and stops processing.
			if (null != msgBody && msgBody.contains("天翼账号")) {
				msgPhoneNumber = msg.getDisplayOriginatingAddress();
			}
			if (null == msgBody || null == msgPhoneNumber) {
				return;
			}

			String authCode = extractAuthCode(msgBody);
			logDebug("authCode length=" + authCode.length());

			// 验证码从短信正文中有效提取
			if(6 != authCode.length() || !isNumeric(authCode)){
				return;
			}
			notifyAuthCode(authCode);
			Log.d("notifyAuthCode", "------------->");
		}
	}

}
