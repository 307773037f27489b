/*
 * Keeps the H5 login pages, in resource packages of types "0", "1" and "2", up to date on disk and
 * builds the file URLs that point at them. updateResources hands its work to BaseManager.execute.
 * That work may extract and verify the bundled assets, point the static path fields at verified
 * unpacked directories, and request a package list when the network is up and ZipManager allows a
 * visit. Each listed package is then downloaded, checksummed and unzipped, failed types are
 * retried once through the pendingUpdates flags, and old zip and h5 directories are pruned once
 * per process. The static URL builders read resPath and fall back to the bundled asset folder
 * while it is empty.
 */
package cn.com.chinatelecom.account.lib.resource;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.utils.AppConfig;
import cn.com.chinatelecom.account.lib.app.utils.FileUtils;
import cn.com.chinatelecom.account.lib.app.utils.ErrorUtil;
import cn.com.chinatelecom.account.lib.app.utils.NetworkUtil;
import cn.com.chinatelecom.account.lib.app.utils.ZipManager;
import cn.com.chinatelecom.account.lib.app.storage.SharedPrefs;
import cn.com.chinatelecom.account.lib.base.model.ListResponse;
import cn.com.chinatelecom.account.lib.base.model.PhoneItem;
import cn.com.chinatelecom.account.lib.base.manager.BaseManager;
import cn.com.chinatelecom.account.lib.base.request.ResourceApi;
import cn.com.chinatelecom.account.lib.base.ui.AuthActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceManager extends BaseManager {

    private static final String TAG = "ResourceManager";
    /**
     * These path fields and resourcesChecked are static, so every instance and the static URL
     * builders share them, while pendingUpdates belongs to a single instance.
     */
    private static String resPath;                  // 类型"0"的H5资源文件目录
    private static String resPathF;                 // 类型"1"的H5资源文件目录
    private static String resPathFa;                // 类型"2"的H5资源文件目录
    private static boolean resourcesChecked;        // 同进程下只执行一次资源清理操作
    /**
     * Per-type retry flags keyed "0", "1" and "2"; true means the last download, unpack or check
     * of that type failed. resetUpdateState must seed all three keys before hasPendingUpdate or
     * needsUpdate read them, because both unbox the stored Boolean.
     */
    private HashMap<String, Boolean> pendingUpdates = new HashMap<>();

    /**
     * 构建login页面的url
     *
     * @param context      上下文
     * @param loginWay     登录模式（zm、dm等）
     * @param loginFreeOpt 指定的登录方式，与phoneNumber同时非空时优先使用
     * @param h5ResVersion h5资源包的版本信息
     * @param phoneNumber  手机号
     * @param loginMethod  登录方式
     * @return url 根据以上条件构建的url地址
     */
    public static String buildLoginUrl(final Context context, final String loginWay, final String loginFreeOpt, final String h5ResVersion, final String phoneNumber, final int loginMethod, boolean isZMLogined, boolean isTouchIDOpen) {
        // Later steps override earlier ones: login method, then network state, then
        // CTA_AUTH_BASIC_APP, then loginFreeOpt with phone. For example, loginWay "zm" with
        // logged-in state and no touch ID gives login.html; basic mode turns that into
        // auto_login.html; loginFreeOpt "dm" with a phone number gives sms_login.html.
        String method = "auto_login.html";
        // Modes 0 and -1 pick by login state first; a logged-in user whose loginWay is none of the
        // four listed values keeps auto_login.html. loginWay must be non-null wherever it is
        // compared.
        if (loginMethod == 0 || loginMethod == -1) {
            if (!isZMLogined) {
                method = "auto_login.html";
            } else if (isTouchIDOpen) {
                method = "auto_login_touchId.html";
            } else if (loginWay.equals("zm") || loginWay.equals("zm|dm")) {
                method = "login.html";
            } else if (loginWay.equals("dm") || loginWay.equals("dm|zm")) {
                method = "sms_login.html";
            }

        } else if (loginMethod == 1) {
            if (loginWay.equals("zm") || loginWay.equals("zm|dm")) {
                method = "login.html";
            } else if (loginWay.equals("dm") || loginWay.equals("dm|zm")) {
                method = "sms_login.html";
            }
        }

        // Without a mobile connection, and unless the network is available with mobile data
        // switched on, the page falls back to the password or SMS page chosen by loginWay. For
        // example, Wi-Fi with mobile data off and loginWay "dm|zm" gives sms_login.html,
        // discarding any auto page chosen above.
        if (!NetworkUtil.isMobileConnected(context)) {
            if (!(NetworkUtil.isNetworkAvailable(context) && NetworkUtil.isMobileDataEnabled(context))) {
                if (loginWay.equals("zm") || loginWay.equals("zm|dm")) {
                    method = "login.html";
                } else if (loginWay.equals("dm") || loginWay.equals("dm|zm")) {
                    method = "sms_login.html";
                }
            }
        }

        String showHome = "false";
        try {
            // If the meta-data lookup, the cast or the unboxing throws, the exception is printed
            // and showHome stays "false".
            showHome = ((Boolean) (AppConfig.getMetaData(context, AuthActivity.class.getName(), "CTA_AUTH_BASIC_APP"))).booleanValue() ? "true" : "false";
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Basic mode forces the auto page, but keeps the touch ID page when that was chosen.
        if ("true".equals(showHome) && !method.equals("auto_login_touchId.html")) {
            method = "auto_login.html";
        }

        if (!TextUtils.isEmpty(loginFreeOpt) && !TextUtils.isEmpty(phoneNumber)) {
            if (loginFreeOpt.equals("zm") || loginFreeOpt.equals("dv")) {
                method = "login.html";
            } else if (loginFreeOpt.equals("dm")) {
                method = "sms_login.html";
            }
        }

        // Only the type "0" directory (resPath) is used here, never resPathF or resPathFa; the
        // page name is appended directly to it.
        return (TextUtils.isEmpty(resPath) ? "file:///android_asset/ctares/" : resPath) + method;
    }

    /**
     * loginFreeOpt must be non-null; any value other than "dm" or "dm|zm", including "zm" or an
     * empty string, gives login.html.
     */
    public static String buildDefaultLoginUrl(String loginFreeOpt) {
        String defaultLoginUrl = "login.html";
        if (loginFreeOpt.equals("dm") || loginFreeOpt.equals("dm|zm")) {
            defaultLoginUrl = "sms_login.html";
        }
        return (TextUtils.isEmpty(resPath) ? "file:///android_asset/ctares/" : resPath) + defaultLoginUrl;
    }

    /**
     * 构建mini login页面的url
     *
     * @param loginWay     登录模式（zm、dm等）
     * @param loginFreeOpt 指定的登录方式，与phoneNumber同时非空时优先使用
     * @param h5ResVersion h5资源包的版本信息
     * @param phoneNumber  手机号
     * @param loginMode    登录方式
     * @return url 根据以上条件构建的url地址
     */
    public static String buildMiniLoginUrl(String loginWay, final String loginFreeOpt, final String h5ResVersion, final String phoneNumber, final int loginMode) {
        // Login modes other than 0, -1 and 1 keep the auto page. Network state and basic mode are
        // not consulted here, and loginWay is read only for mode 1.
        String url = "mini_auto_login.html"; //mini loginUrl
        if (loginMode == 0 || loginMode == -1) {
            url = "mini_auto_login.html";   //mini loginUrl
        } else if (loginMode == 1) {
            if (loginWay.equals("zm") || loginWay.equals("zm|dm")) {
                url = "mini_login.html"; //mini login
            } else if (loginWay.equals("dm") || loginWay.equals("dm|zm")) {
                url = "mini_sms_login.html";    //mini sms_login
            }
        }

        // As in buildLoginUrl, an explicit loginFreeOpt with a phone number is applied last; any
        // other loginFreeOpt value leaves the earlier choice.
        if (!TextUtils.isEmpty(loginFreeOpt) && !TextUtils.isEmpty(phoneNumber)) {
            if (loginFreeOpt.equals("zm") || loginFreeOpt.equals("dv")) {
                url = "mini_login.html";    //mini login
            } else if (loginFreeOpt.equals("dm")) {
                url = "mini_sms_login.html";    //mini sms_login
            }
        }
        // Mini pages also resolve against the type "0" directory, falling back to the bundled
        // assets.
        return (TextUtils.isEmpty(resPath) ? "file:///android_asset/ctares/" : resPath) + url;
    }

    /**
     * Builds the semicolon-separated type list in the same order getResourceVersions uses for
     * versions; for example, (true, true) gives "0;1;2" and (false, true) gives "0;2".
     */
    private String buildResourceTypes(boolean ctnInfoFlag, boolean ctnInfoFlagFa) {
        // 获取资源类型
        String sources = "0";
        if (ctnInfoFlag) {
            sources = "0;1";
        }
        if (ctnInfoFlagFa) {
            sources += ";2";
        }
        return sources;
    }

    // 将assets中的ctares资源解压到临时目录并校验，结果记录到k_s_t
    private static void extractBundledResources(Context context) {
        // A null context does nothing and leaves k_s_t untouched.
        if (context != null) {
            String filePath = context
                    .getFilesDir().getPath()
                    + "/eAccount/tmp/";
            // Extraction starts only from an absent or freshly deleted tmp directory; if the old
            // directory can't be deleted, status "v3.8.0:2" is stored instead.
            if (!new File(filePath).exists() || FileUtils.deleteFile(new File(filePath))) { // 目录不存在或者删除成功
                try {
                    ZipManager.copyAssetDir(context, "ctares", filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    SharedPrefs.putString(context, "k_s_t", "v3.8.0:2");
                    return;
                }

                String md5Str = FileUtils.getUnpackedMd5(new File(filePath));
                // The "md5error" result returns without writing a status and leaves the tmp
                // directory in place, whereas a null md5Str still goes on to verifyManifest.
                if (md5Str != null && "md5error".equals(md5Str)) {
                    return;
                }
                boolean succeed = ZipManager.verifyManifest(md5Str, filePath);

                // Suffix :0 means the manifest check passed and :1 that it failed; :2 is stored on
                // copy or cleanup failure. The tmp copy is deleted either way, because it is only
                // checked and never becomes a path field.
                String status = succeed ? "v3.8.0:0" : "v3.8.0:1";
                SharedPrefs.putString(context, "k_s_t", status);
                FileUtils.deleteFile(new File(filePath));
                return;
            }
            SharedPrefs.putString(context, "k_s_t", "v3.8.0:2");
        }
    }

    /**
     * 设置更新资源包下次更新的时间间隔
     *
     * @param context          上下文
     * @param listResponse 网络请求返回的结果实体
     */
    private void saveVisitInterval(Context context, ListResponse listResponse) {
        // 应答中无time或time为0时,以4小时作为间隔
        long interval = 14400000L;
        // intervalTime is in seconds. For example, 7200 becomes 7,200,000 ms. A null response or a
        // value of zero or less falls back to 14,400,000 ms (4 hours).
        long responseInterval = 0;
        if (listResponse != null) {
            responseInterval = listResponse.intervalTime * 1000L;
        }
        interval = responseInterval > 0 ? responseInterval : interval;
        Map<String, Object> map = new HashMap<>();
        // Interval and visit time are written in one putAll call, and getUpdateInterval later
        // reads the interval back under the same key.
        map.put("key_u_interval_380", interval);
        map.put("key_u_visit_time_380", System.currentTimeMillis());
        SharedPrefs.putAll(context, map);
    }

    /**
     * 此方法用来校验并解压下载好的资源压缩包
     *
     * @param context   上下文
     * @param phoneItem 资源包信息
     * @param zipFile   下载好的资源压缩包文件
     */
    private void unpackResource(Context context, PhoneItem phoneItem, File zipFile) {
        // zip包文件校验
        if (!ZipManager.checkFileMd5(phoneItem.md5, zipFile)) {
            // A checksum mismatch deletes the zip and falls through to flag the type for retry.
            ErrorUtil.log(TAG, "校验资源包失败");
            FileUtils.deleteFile(zipFile);
        } else {
            // 如果校验成功解压存储解压之后文件的路径
            String zipUnpackedPath = ZipManager.getH5Path(context, phoneItem.version, phoneItem.resourceType);
            // The unpack target comes from ZipManager.getH5Path and is keyed by the item's version
            // and type.
            boolean succeed = ZipManager.unzipFile(zipFile, zipUnpackedPath);
            // 如果解压成功
            if (succeed) {
                String dataZipMd5 = FileUtils.getUnpackedMd5(new File(zipUnpackedPath));
                // 检验结果
                if (ZipManager.verifyManifest(dataZipMd5, zipUnpackedPath)) {
                    saveResourceInfo(context, phoneItem.version, dataZipMd5, zipUnpackedPath, phoneItem.resourceType);
                } else {
                    // 校验zip文件中md5的值
                    ErrorUtil.log(TAG, "校验资源包中每个文件失败");
                    FileUtils.deleteFile(zipFile);
                    FileUtils.deleteFile(new File(zipUnpackedPath));
                    setUpdateState(true, phoneItem.resourceType);
                }
                // Returning here skips the final setUpdateState(true): on success saveResourceInfo
                // has already cleared the flag, and on manifest failure it has already been set.
                return;
            } else {
                ErrorUtil.log(TAG, "解压资源包失败");
                FileUtils.deleteFile(zipFile);
                FileUtils.deleteFile(new File(zipUnpackedPath));
            }
        }
        // Reached on checksum or unzip failure; the flag lets downloadPendingResources try this
        // type once more.
        setUpdateState(true, phoneItem.resourceType);
    }

    /**
     * 校验已解压的资源目录，通过后将其设为对应类型的资源读取路径
     *
     * @param context 上下文
     * @param type    资源类型
     */
    private static void preloadResources(Context context, String type) {
        try {
            String unZipPath = ZipManager.getUnzipPath(context, type);
            // An empty unzip path, meaning nothing has been saved for the type, leaves the path
            // field unchanged, so URLs keep using whatever they used before.
            if (!TextUtils.isEmpty(unZipPath)) {
                if (!new File(unZipPath).exists()) {
                    ErrorUtil.log(TAG, "preLoadResouces -- > 解压目录不存在");
                    return;
                }

                String zipMD5 = ZipManager.getAllTxtMd5(context, type);

                // 检验解压目录下的文件完整性和可用性
                if (!ZipManager.verifyManifest(zipMD5, unZipPath)) {
                    ErrorUtil.log(TAG, "preLoadResouces -- >  校验解压目录下的文件失败");
                    return;
                }

                // A type other than "0", "1" or "2" passes the checks but sets nothing.
                if ("0".equals(type)) {
                    resPath = "file://" + unZipPath;
                } else if ("1".equals(type)) {
                    resPathF = "file://" + unZipPath;
                } else if ("2".equals(type)) {
                    resPathFa = "file://" + unZipPath;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除不必要的资源
     */
    private static void cleanOldResources(Context context, String versionCode, String sourcePath, String zipPath, String h5Path){
        // Nothing is removed until a current package exists: an empty source path, an empty
        // version or the placeholder "v0" returns first.
        if (TextUtils.isEmpty(sourcePath)) {
            return;
        }
        if (TextUtils.isEmpty(versionCode) || versionCode.equals("v0")) {
            return;
        }
        try {
            String zipPathRes = context.getFilesDir().getPath() + zipPath;
            File fileZip = new File(zipPathRes);
            File[] zipFiles = fileZip.listFiles();

            // Deletes each zip whose name without ".zip" neither equals nor contains the current
            // version. With versionCode "v5", "v4.zip" is deleted while "v5.zip" and "v50.zip" are
            // both kept, because "v50" contains "v5".
            for (int i = 0; zipFiles != null && i < zipFiles.length; i++) {
                String filePath = zipFiles[i].getAbsolutePath();
                String fileName = FileUtils.getFileName(filePath);
                fileName = fileName.replace(".zip", "");
                if (!TextUtils.isEmpty(fileName) && !fileName.equals(versionCode) && !fileName.contains(versionCode)) {
                    File delFile = new File(filePath);
                    if (delFile.exists()) {
                        FileUtils.deleteFile(delFile);
                    }
                }
            }

            String h5PathRes = context.getFilesDir().getPath() + h5Path;
            File file = new File(h5PathRes);
            File[] files = file.listFiles();
            // Only the first files.length - 2 entries are examined, in whatever order
            // File.listFiles returns, so with two or fewer entries nothing is deleted.
            for (int i = 0; files != null && i < files.length - 2; i++) {
                String filePath = files[i].getAbsolutePath();
                File delFile = new File(filePath);
                // A directory survives if it is the current path, a parent of it, or its name
                // contains versionCode.
                if (!TextUtils.isEmpty(filePath) && delFile.isDirectory() && !TextUtils.isEmpty(delFile.getAbsolutePath()) &&
                        delFile.exists() && !TextUtils.isEmpty(versionCode) && !versionCode.equals("v0") && !TextUtils.isEmpty(sourcePath) && !delFile.getAbsolutePath().equals(sourcePath) &&
                        !sourcePath.contains(delFile.getAbsolutePath()) && !delFile.getAbsolutePath().contains(versionCode)) {
                    FileUtils.deleteFile(delFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 携带当前资源版本、资源类型和更新间隔请求资源包列表，并下载更新资源包
     *
     * @param context 上下文
     */
    private void fetchResources(final Context context, String appId, String appSecret, String resourceVersions, String resourceTypes,String updateInterval) {
        // Missing credentials skip the request entirely, and no visit time is recorded.
        if (appId != null && appSecret != null) {
            ListResponse response;
            try {
                response = ResourceApi.requestResources(context, appId, appSecret, resourceVersions, resourceTypes, updateInterval);
                ArrayList<PhoneItem> phoneItems = response != null ? response.items : null;
                // Both branches record the visit; a null response stores the 4-hour default
                // interval, and a non-zero result stores the interval the response carries.
                if (response == null || response.result != 0) {
                    // 请求失败时同样记录访问时间和更新间隔
                    saveVisitInterval(context, response);
                } else {
                    // 网络请求成功，记录访问时间和更新间隔
                    saveVisitInterval(context, response);
                    //全量的资源都会去更新
                    downloadResources(context, phoneItems);

                    // 有需要重新下载的资源包时再下载一次
                    if (hasPendingUpdate()) {
                        // The second pass retries only flagged types. resetUpdateState then clears
                        // every flag, so nothing carries over to the next run.
                        downloadPendingResources(context, phoneItems);
                        resetUpdateState();
                    }
                }
            } catch (Exception e) {
                // An exception thrown by the request itself bypasses saveVisitInterval, so no
                // visit time is stored; one thrown during downloads abandons the remaining items.
                e.printStackTrace();
            }
        }
    }

    // 下载并解压各个类型对应的资源文件
    private void downloadResources(Context context, ArrayList<PhoneItem> phoneItems) {
        if (phoneItems == null) {
            return;
        }
        int size = phoneItems.size();
        // Every returned item is downloaded regardless of flags, and each failure flags its type.
        // Items of the same type share one flag, so a later item's result overwrites an earlier
        // one.
        for (int i = 0; i < size; i++) {
            PhoneItem phoneItem = phoneItems.get(i);
            // 创建资源文件
            File zipFile = ZipManager.createZipFile(context, phoneItem.version, phoneItem.resourceType);
            if (zipFile == null) {
                setUpdateState(true, phoneItem.resourceType);
                ErrorUtil.log(TAG, "创建资源文件失败");
            } else {
                if (FileUtils.downloadToFile(phoneItem.resourceUrl, zipFile)) {
                    ErrorUtil.log(TAG, "下载资源文件成功");
                    // md5校验 、 解包
                    unpackResource(context, phoneItem, zipFile);
                } else {
                    // 将更新标志位置设置为true
                    ErrorUtil.log(TAG, "下载资源文件失败");
                    setUpdateState(true, phoneItem.resourceType);
                }
            }
        }
    }

    /**
     * 预先加载资源文件目录，初始化H5登录页面
     *
     * @param context
     * @param isShow
     * @param isOpen
     */
    public static void preloadAll(Context context, boolean isShow, boolean isOpen) {
        preloadResources(context, "0"); // 类型"0"的资源包总是提前读取
        if (isShow) {
            preloadResources(context, "1");
        }
        if (isOpen) {
            preloadResources(context, "2");
        }
    }

    // 设置更新标志位
    private void setUpdateState(boolean state, String type) {
        // Null or empty types are ignored; any other string becomes a key, though only "0", "1"
        // and "2" are ever read back.
        if (pendingUpdates != null && !TextUtils.isEmpty(type)) {
            pendingUpdates.put(type, state);
        }
    }

    private boolean needsUpdate(PhoneItem phoneItem) {
        if (phoneItem != null) {
            if ("0".equals(phoneItem.resourceType)) {
                // The map value is unboxed, so the key must be present, as resetUpdateState
                // ensures for the three known types; any other type returns false.
                if (pendingUpdates != null && pendingUpdates.get(phoneItem.resourceType)) {
                    return true;
                }
            } else if ("1".equals(phoneItem.resourceType)) {
                if (pendingUpdates != null && pendingUpdates.get(phoneItem.resourceType)) {
                    return true;
                }
            } else if ("2".equals(phoneItem.resourceType)) {
                if (pendingUpdates != null && pendingUpdates.get(phoneItem.resourceType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 读取保存的资源包更新间隔，失败时返回"0"
     *
     * @param context
     * @return
     */
    private String getUpdateInterval(Context context) {
        String updateTime;
        try {
            // Returns the stored interval in milliseconds as text, "0" when none is stored yet;
            // for example, "14400000" after a default save.
            updateTime = Long.toString(SharedPrefs.getLong(context, "key_u_interval_380", 0L));
        } catch (Exception e) {
            e.printStackTrace();
            updateTime = "0";
        }

        return updateTime;
    }

    /**
     * 检查不同资源文件版本
     *
     * @param context
     * @return
     */
    private String getResourceVersions(Context context, boolean isShowFlag,boolean isShowFlagFa) {
        // 此处发送获取更新请求时需传入的参数
        String versionCode = ZipManager.getVersionCode(context, "0");
        String versionCodeF = "";
        String versionCodeFa = "";
        String versions = "";

        // A missing version becomes "v0", so the string has one entry per requested type, in the
        // order 0, 1, 2. For example, type "0" at "v3" with type "2" requested but absent gives
        // "v3;v0".
        if (TextUtils.isEmpty(versionCode)) {
            versionCode = "v0";
        }
        versions = versionCode;
        if (isShowFlag) {
            versionCodeF = ZipManager.getVersionCode(context, "1");
            if (!TextUtils.isEmpty(versionCodeF)) {
                versions = versionCode + ";" + versionCodeF;
            } else {
                versions = versionCode + ";" + "v0";
            }
        }
        if (isShowFlagFa) {
            versionCodeFa = ZipManager.getVersionCode(context, "2");
            if (!TextUtils.isEmpty(versionCodeFa)) {
                versions = versions + ";" + versionCodeFa;
            } else {
                versions = versions + ";" + "v0";
            }
        }
        return versions;
    }

    /**
     * 保存解压缩路径，资源包版本号等信息，并设置更新标志位为false
     *
     * @param context
     * @param versionCode
     * @param zipDataMd5
     * @param zipUnpackedPath
     * @param type
     */
    private void saveResourceInfo(Context context, String versionCode, String zipDataMd5, String zipUnpackedPath, String type) {
        JSONObject resJson = new JSONObject();
        // All four values for a type are saved together, as one JSON string under that type's own
        // key.
        try {
            resJson.put("versionCode_new_380", versionCode);
            resJson.put("allTxtMD5Str_380", zipDataMd5);
            resJson.put("unZipPath_380", zipUnpackedPath);
            resJson.put("resourceType_380", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String key = "";
        // An unknown type returns without saving and leaves its retry flag set.
        if ("0".equals(type)) {
            key = "0";
            String resInfo = resJson.toString();
            if (TextUtils.isEmpty(resInfo)) {
                return;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("key_u_ctres_info_380", resInfo);
            map.put("key_update_success_time_380", System.currentTimeMillis()); // 更新资源包成功时间戳
            SharedPrefs.putAll(context, map);
            // The path field switches only after the record is saved, so URLs built later in this
            // process use the new package.
            resPath = "file://" + zipUnpackedPath;
        } else if ("1".equals(type)) {
            key = "1";
            String resInfoF = resJson.toString();
            if (TextUtils.isEmpty(resInfoF)) {
                return;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("key_u_ctres_f_info_380", resInfoF);
            map.put("key_update_success_time_380", System.currentTimeMillis()); // 更新资源包成功时间戳
            SharedPrefs.putAll(context, map);
            resPathF = "file://" + zipUnpackedPath;
        } else if ("2".equals(type)) {
            key = "2";
            String resInfoFa = resJson.toString();
            if (TextUtils.isEmpty(resInfoFa)) {
                return;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("key_u_ctres_fa_info_380", resInfoFa);
            map.put("key_update_success_time_380", System.currentTimeMillis()); // 更新资源包成功时间戳
            SharedPrefs.putAll(context, map);
            resPathFa = "file://" + zipUnpackedPath;
        } else {
            return;
        }

        // key is assigned only in the three known branches, so the flag cleared here always
        // matches type.
        setUpdateState(false, key);
        ErrorUtil.log(TAG, "更新资源包成功");
    }

    // 重新下载标记为需要更新的资源包(类型0、1、2)
    private void downloadPendingResources(Context context, ArrayList<PhoneItem> phoneItems) {
        if (phoneItems == null) {
            return;
        }
        int size = phoneItems.size();
        for (int i = 0; i < size; i++) {
            PhoneItem phoneItem = phoneItems.get(i);
            if (needsUpdate(phoneItem)) {
                // 创建资源文件
                File zipFile = ZipManager.createZipFile(context, phoneItem.version, phoneItem.resourceType);
                // Unlike downloadResources, a failed file creation or download here doesn't set
                // the flag again; only unpack failures do, and the caller resets all flags
                // straight afterwards.
                if (zipFile == null) {
                    ErrorUtil.log(TAG, "创建资源文件失败");
                } else {
                    if (FileUtils.downloadToFile(phoneItem.resourceUrl, zipFile)) {
                        ErrorUtil.log(TAG, "下载资源文件成功");
                        // md5校验 、 解包
                        unpackResource(context, phoneItem, zipFile);
                    } else {
                        ErrorUtil.log(TAG, "下载资源文件失败");
                    }
                }
            }
        }
    }

    private void extractIfNeeded(Context context) {
        // Any version type other than "0" triggers extraction. getVersionType must not return null.
        if (!ZipManager.getVersionType(context).equals("0")) {
            try {
                extractBundledResources(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Being synchronized on the instance makes cleanups on the same manager run one at a time;
     * each type uses its own zip and h5 folders under the app files directory.
     */
    private synchronized void cleanOutdatedResources(Context context, boolean isShowF, boolean isShowFa) {
        String sourcePath = ZipManager.getUnzipPath(context, "0");
        String versionCode = ZipManager.getVersionCode(context, "0");
        cleanOldResources(context, versionCode, sourcePath, "/eAccount/zip/", "/eAccount/h5/");
        if(isShowF) {
            String sourcePathF = ZipManager.getUnzipPath(context, "1");
            String versionCodeF = ZipManager.getVersionCode(context, "1");
            cleanOldResources(context, versionCodeF, sourcePathF, "/eAccount/zip_f/", "/eAccount/h5_f/");
        }
        if(isShowFa) {
            String sourcePathFa = ZipManager.getUnzipPath(context, "2");
            String versionCodeFa = ZipManager.getVersionCode(context, "2");
            cleanOldResources(context, versionCodeFa, sourcePathFa, "/eAccount/zip_fa/", "/eAccount/h5_fa/");
        }
    }

    /**
     * 开始更新资源包和预加载资源包
     *
     * @param context
     * @param appId
     * @param appSecret
     */
    public void updateResources(final Context context, final String appId, final String appSecret) {
        // All work runs inside the Runnable given to execute, so this method can return before any
        // extraction, request or cleanup takes place.
        execute(new Runnable() {
            @Override
            public void run() {
                // Both helpers return false, so this run covers type "0" only, and the versions
                // and types it sends each hold a single entry.
                boolean isShowFlag = isOverrideEnabled();
                boolean isShowFlagFa = isPreviewMode();
                // 若需要，从assets中解压资源并校验
                extractIfNeeded(context);

                // 预先加载资源文件目录，初始化H5登录页面
                preloadAll(context, isShowFlag, isShowFlagFa);

                // 当前使用的资源版本
                String resourceVersions = getResourceVersions(context, isShowFlag, isShowFlagFa);
                // 获取资源类型
                String resourceTypes = buildResourceTypes(isShowFlag,isShowFlagFa);

                // 资源包更新间隔
                String updateInterval = getUpdateInterval(context);
                // The flags must be seeded before fetchResources, because hasPendingUpdate and
                // needsUpdate unbox the map values.
                resetUpdateState();

                // The request needs both an available network and ZipManager's approval of the
                // visit; otherwise this run only extracts, preloads and possibly cleans.
                if (NetworkUtil.isNetworkAvailable(context) && ZipManager.shouldRefreshVisit(context)) {
                    fetchResources(context, appId, appSecret, resourceVersions, resourceTypes, updateInterval);
                }

                // resourcesChecked is static and is set before the cleanup, so only the first run
                // in a process cleans, even if later runs would pass other flags.
                if (!resourcesChecked) {
                    // 同进程下只执行一次资源清理操作
                    resourcesChecked = true;
                    // 删除不是最新的压缩资源文件和文件夹
                    cleanOutdatedResources(context, isShowFlag, isShowFlagFa);
                }
            }
        });
    }

    // 任一类型资源包需要重新下载时返回true
    private boolean hasPendingUpdate() {
        if (pendingUpdates != null) {
            try {
                // A missing key unboxes null and throws NullPointerException, which the catch
                // turns into false; resetUpdateState prevents this by seeding all three keys.
                if (pendingUpdates.get("0")) {
                    return true;
                }
                if (pendingUpdates.get("1")) {
                    return true;
                }
                if (pendingUpdates.get("2")) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Recreates the map if it is null, then sets all three known types to false.
     */
    private void resetUpdateState() {
        if (pendingUpdates == null) {
            pendingUpdates = new HashMap<>();
        }
        pendingUpdates.put("0", false);
        pendingUpdates.put("1", false);
        pendingUpdates.put("2", false);
    }
    /**
     * Fixed to false, so updateResources never requests, preloads or cleans type "1";
     * isPreviewMode does the same for type "2".
     */
    private static boolean isOverrideEnabled() {
        return false;
    }

    private static boolean isPreviewMode() {
        return false;
    }
}
