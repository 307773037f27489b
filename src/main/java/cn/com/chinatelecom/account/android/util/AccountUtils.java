/*
 * Static helpers that keep system state in step with the login. They add or remove accounts of the
 * type "com.chinatelecom.account" in AccountManager and broadcast intents. One broadcast is an
 * app-wide close request; the login and logout actions are restricted to the settings package. The
 * action names for those two are stored as byte arrays and turned back into strings by XorDecoder
 * each time they are sent.
 */
package cn.com.chinatelecom.account.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

public class AccountUtils {
    /**
     * Passed to XorDecoder.xorDecode on each send: A for the logout action and B for the login
     * action.
     */
    public final static byte[] settingsActionA = {79, 75, 105, 105, 101, 127, 100, 126, 36, 75, 73, 94, 67, 69, 68, 85, 89, 67, 77, 68, 85, 69, 95, 94};
    public final static byte[] settingsActionB = {79, 75, 105, 105, 101, 127, 100, 126, 36, 75, 73, 94, 67, 69, 68, 85, 89, 67, 77, 68, 85, 67, 68};

    public static void sendFinishCloseAppBroadcast(Context context) {
        Intent intent = new Intent("EAccount.REQUEST_FINISH_CLOSE_APP");
        context.sendBroadcast(intent);
    }

    public static void addAccount(Context context, String phone) {
        try {
            String accountType = "com.chinatelecom.account";
            // The phone string is used both as the account name and as its password, with no
            // extras.
            final Account account = new Account(phone, accountType);
            AccountManager accountManager = AccountManager.get(context);
            // Exceptions are only logged, and the boolean result of addAccountExplicitly is
            // ignored.
            accountManager.addAccountExplicitly(account, phone, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendSettingsLogoutAction(Context context) {
        String action = XorDecoder.xorDecode(settingsActionA);
        Intent mIntent = new Intent(action);
        // setPackage restricts delivery to receivers in that one package.
        mIntent.setPackage("com.android.settings");
        context.sendBroadcast(mIntent);
    }

    public static void sendSettingsLoginAction(Context context) {
        String action = XorDecoder.xorDecode(settingsActionB);
        Intent mIntent = new Intent(action);
        mIntent.setPackage("com.android.settings");
        context.sendBroadcast(mIntent);
    }

    /**
     * 删除TC账号
     */
    public static void removeAccounts(Context context) {
        try {
            String accountType = "com.chinatelecom.account";
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType(accountType);
            if (accounts != null && accounts.length > 0) {
                for (Account account : accounts) {
                    // The loop sits inside the try, so an exception on one account stops the
                    // removal of the rest.
                    AccountManager.get(context).removeAccountExplicitly(account);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
