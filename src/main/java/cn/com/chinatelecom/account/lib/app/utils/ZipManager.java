/*
 * Handles resource zips and the H5 files unpacked from them under the app's files directory, with
 * a version flag of "0", "1" or "2" choosing the subdirectory and preference key for each set. A
 * zip is checked by comparing its MD5 with one recovered by RSA-decrypting a signed value. An
 * unpacked tree is checked by decrypting a manifest JSON of relative paths to MD5s and matching it
 * against every file's MD5. Config is read from SharedPrefs as JSON, and asset trees are copied
 * into internal storage; failures become null, empty, false or a default.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.crypto.RsaCrypto;
import cn.com.chinatelecom.account.lib.base.utils.Helper;
import cn.com.chinatelecom.account.lib.app.storage.SharedPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZipManager {

	/** 根据传入的string参数，创建对应的zip文件 */
	public static File createZipFile(Context context, String zipName, String versionFlag) {
		// Returns null for a null context, an empty name, or a flag other than "0", "1" or "2",
		// since getZipDirPath then gives an empty path.
		if(context == null){
			return null;
		}
		try{
			if(!TextUtils.isEmpty(zipName)){
				String name = zipName+".zip";
				String dirpath = getZipDirPath(context,versionFlag);
				if(TextUtils.isEmpty(dirpath)){
					return null;
				}
				File file = new File(dirpath);
				if(!file.exists())
				{
					file.mkdirs();
				}
				File realfile = new File(file,name);
				// A leftover file of the same name is deleted so the caller receives a fresh,
				// empty file; the booleans from delete and createNewFile are not checked.
				if(realfile.exists())
					realfile.delete();
				realfile.createNewFile();

				return realfile;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/** 根据参数，解压zip文件 */
	public static Boolean unzipFile(File file, String dstdir) {
		return FileUtils.unzip(file.getAbsolutePath(), dstdir);
	}
	/** 用公钥处理传入的md5，与文件的md5对比 */
	public static Boolean checkFileMd5(String signedMd5, File outFile) {

		try{
			// The expected MD5 is recovered by decrypting with the key from getPublicKey; if that
			// key is null or decryption throws, the method ends in false.
			String expectedMd5 = RsaCrypto.decrypt(signedMd5, getPublicKey());
			String actualMd5 = FileUtils.getFileMd5(outFile);

			// The match is exact and case-sensitive; any exception, including a null actual MD5,
			// also gives false.
			if (actualMd5.equals(expectedMd5)) {
				return true;
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		return false;
	}

	/** 根据传入的参数，返回相应的zip文件目录 */
	public static String getZipDirPath(Context context, String versionFlag) {
		String dirPath = "";
		// Example: flag "1" gives <filesDir>/eAccount/zip_f/ with a trailing slash; any other
		// value, null included, gives an empty string.
		if("0".equals(versionFlag)){
			dirPath = context.getFilesDir()+"/eAccount/zip/";
		}else if("1".equals(versionFlag)){
			dirPath = context.getFilesDir()+"/eAccount/zip_f/";
		}else if("2".equals(versionFlag)){
			dirPath = context.getFilesDir()+"/eAccount/zip_fa/";
		}
		return dirPath;
	}

	/** 根据获取到的公钥，返回公钥对象 */
	private static RSAPublicKey getPublicKey(){
		RSAPublicKey publicKey = null;
		try {
			publicKey = (RSAPublicKey) RsaCrypto.loadPublicKey(Helper.gtpubKy());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return publicKey;
	}
	/** 返回某路径下所有文件的相对路径和md5 */
	public static Map<String, String> getFileMd5Map(String unzip_path){
		Map<String, String> md5V = new HashMap<String, String>();
		try {
			File unzip_file = new File(unzip_path);
			List txt_Lists = FileUtils.listFiles(unzip_file, new ArrayList());
			for(int i=0;i<txt_Lists.size(); i++){
				String filePath = txt_Lists.get(i).toString();
				// The key is the path with the unzip_path prefix cut off, e.g. unzip_path "/x/h5/"
				// and file "/x/h5/css/a.css" give "css/a.css", so the prefix must match the listed
				// paths exactly; an exception returns the entries gathered so far.
				md5V.put(filePath.substring(unzip_path.length(), filePath.length()), FileUtils.getFileMd5(new File(txt_Lists.get(i).toString())));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5V;
	}

	/** 用公钥处理JSONObject中的所有值  */
	public static Map<String, String> decryptValues(JSONObject json_obj, RSAPublicKey pubKy) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			Iterator keys = json_obj.keys();
			// The first value that fails to decrypt stops the loop, leaving a partial map whose
			// smaller size makes isMapEqual return false.
			while (keys.hasNext()) {
				String key = (String) keys.next();
				String value = json_obj.get(key).toString();
				String plainValue = RsaCrypto.decrypt(value, pubKy);
				map.put(key, plainValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
	/** 判断两map中的相同的key值的value值是否相同  */
	public  static Boolean isMapEqual(Map<String, String> per_map, Map<String, String> fileMd5Map) {
		if(per_map == null || fileMd5Map == null){
			return false;
		}
		// Equal sizes plus a match for every key of per_map are required, but an absent key and a
		// null value both count as "", so an empty expected value is matched by a missing file.
		if(per_map != null && fileMd5Map != null && per_map.size() != fileMd5Map.size()){
			return false;
		}
		for (Map.Entry<String, String> entry : per_map.entrySet()) {
			String objectValue = entry.getValue() == null ? "" : entry.getValue();
			String object2Value = fileMd5Map.get(entry.getKey()) == null ? "" : fileMd5Map
					.get(entry.getKey());
			if (!objectValue.equals(object2Value)) {
				return false;
			}
		}
		return true;
	}

	/** 判断访问间隔是否已经过去  */
	public static boolean shouldRefreshVisit(Context context) {
		boolean result = true;
		long visit_time = SharedPrefs.getLong(context,"key_u_visit_time_380",0);
		long interval = SharedPrefs.getLong(context,"key_u_interval_380",0);
		// Zero in either value means nothing has been recorded yet, so a refresh is due.
		if(visit_time == 0 || interval == 0){
			return result;
		}
		long endTime = visit_time + interval;
		long cur = System.currentTimeMillis();
		// Times are milliseconds and the end must be strictly past: with visit_time 1000 and
		// interval 500, now 1500 gives false and 1501 gives true.
		if(endTime< cur){
			result = true;
		}else{
			result = false;
		}
		return result;
	}
	/** 比对清单json中的md5和目录下所有文件的md5数值 */
	public static boolean verifyManifest(String manifestJson, String refreshPath) {
		boolean matches = false;
		try {
			// Malformed JSON throws here and yields false; manifest keys must be relative paths in
			// the same form getFileMd5Map produces.
			JSONObject manifestObj = new JSONObject(manifestJson);
			Map<String, String> per_map = decryptValues(manifestObj, getPublicKey());
			Map<String, String> fileMd5Map = getFileMd5Map(refreshPath);
			matches = isMapEqual(per_map, fileMd5Map);
		} catch (Exception e) {
			matches = false;
			e.printStackTrace();
		}
		return matches;
	}

	/** 从配置中读取版本类型，取值0或1，默认值为2  */
	public static String getVersionType(Context context) {
		String result = "2";
		try {
			String versionState = SharedPrefs.getString(context,"k_s_t","");
			if(TextUtils.isEmpty(versionState)){
				return result;
			}
			// The stored value must be exactly "v3.8.0:<flag>": "v3.8.0:1" gives "1", while
			// "v3.8.0:2", "v3.7.0:0" or "v3.8.0:0:x" give "2"; split drops trailing empties, so
			// "v3.8.0:" has one part and also gives "2".
			String[] parts = versionState.split(":");
			if(parts == null || parts.length != 2){
				return result;
			}
			if(TextUtils.isEmpty(parts[0])){
				return result;
			}
			if(parts[0].equals("v3.8.0")){
				if(TextUtils.isEmpty(parts[1])){
					return result;
				}else if(parts[1].equals("0")){
					result = "0";
					return result;
				}else if(parts[1].equals("1")){
					result = "1";
					return result;
				}
			}
		} catch (Exception e) {
			result = "2";
			e.printStackTrace();
		}



		return result;
	}

	/** 返回配置中保存的解压路径 */
	public static String getUnzipPath(Context context, String versionType) {
		// Returns "" when the flag is unknown or no valid config JSON is stored, and likewise for
		// getAllTxtMd5 and getVersionCode.
		String globUnzipPath = "";
		JSONObject tempObj = getConfigInfo(context, versionType);
		if(tempObj != null){
			globUnzipPath = tempObj.optString("unZipPath_380","");
		}
		return globUnzipPath;
	}

	/** 返回h5路径 */
	public static String getH5Path(Context context, String promoId, String versionType) {
		try {
			if(context == null || TextUtils.isEmpty(promoId)){
				return "";
			}
			// Example: promoId "p1" with flag "0" gives <filesDir>/eAccount/h5/p1/; an unknown
			// flag gives "", and whether the directory exists is not checked.
			String device_unipath = "";
			if("0".equals(versionType)){
				device_unipath = context.getFilesDir().getPath()+"/eAccount/h5/"+promoId+"/";
			}else if("1".equals(versionType)){
				device_unipath = context.getFilesDir().getPath()+"/eAccount/h5_f/"+promoId+"/";
			}else if("2".equals(versionType)){
				device_unipath = context.getFilesDir().getPath()+"/eAccount/h5_fa/"+promoId+"/";
			}
			return device_unipath;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/** 返回配置中保存的总txt的md5值 */
	public static String getAllTxtMd5(Context context, String versionFlag) {
		String txtMd5 = "";
		JSONObject tempObj = getConfigInfo(context, versionFlag);
		if(tempObj != null){
			txtMd5 = tempObj.optString("allTxtMD5Str_380","");
		}
		return txtMd5;
	}

	/** 拷贝assets中的相应的asset文件到internal中，失败时返回true */
	public static boolean copyAssetFile(Context context,String fileName,String dstPath){
		// The destination's parent must already exist; a close failure also marks the copy as
		// failed, and a partly written destination is left in place.
		InputStream myInput = null;
		FileOutputStream myOutput = null;
		boolean isFail = true;
		try{
			// 打开assets中文件的输入流
			myInput  = context.getAssets().open(fileName);
			// 打开目标文件的输出流
			myOutput = new FileOutputStream(new File(dstPath));
			//传输byte[]
			byte[] buffer = new byte[1024];
			int len = 0;
			while((len=myInput.read(buffer))!=-1){
				myOutput.write(buffer,0,len);
			}
			myOutput.flush();
			isFail = false;
		}catch(Exception e){
			isFail = true;
		}finally{
			if(myInput != null)
				try {
					myInput.close();
				} catch (Exception e) {
					isFail =true;
					e.printStackTrace();
				}
			if(myOutput != null)
				try {
					myOutput.close();
				} catch (Exception e) {
					isFail =true;
					e.printStackTrace();
				}

		}
		return isFail;
	}

	/** 返回配置中保存的最新版本号 */
	public static String getVersionCode(Context context, String versionFlag) {
		String versionCode = "";
		JSONObject tempObj = getConfigInfo(context, versionFlag);
		if(tempObj != null){
			versionCode = tempObj.optString("versionCode_new_380","");
		}
		return versionCode;
	}

	/** 复制asset中的文件到internal */
	public static void copyAssetDir(Context context, String assets_path,
									String boot_path) throws Exception {
		// AssetManager.list returns no entries for a plain file, so a path without children is
		// copied as a file; directories are created before recursing so each child's output stream
		// has a parent.
		String[] files = context.getAssets().list(assets_path);
		if (files.length > 0) {
			new File(boot_path).mkdirs();
			for (String file : files) {
				copyAssetDir(context, assets_path + "/" + file, boot_path + "/"
						+ file);
			}
		} else {
			Boolean isFail = copyAssetFile(context, assets_path, boot_path);
			// The first failed file aborts the whole copy with a bare Exception, keeping whatever
			// was already copied.
			if (isFail) {
				throw new Exception();
			}
		}
	}

	private static JSONObject getConfigInfo(Context context, String versionFlag) {
		JSONObject jsObj = null;
		String versionPrefer = "";
		String prefer = "";
		// Each flag reads its own preference key; an unknown flag leaves versionPrefer empty and
		// null is returned, as it is for an empty value or invalid JSON.
		if ("0".equals(versionFlag)) {
			prefer = "key_u_ctres_info_380";
			versionPrefer = SharedPrefs.getString(context, prefer, "");
		} else if ("1".equals(versionFlag)) {
			prefer = "key_u_ctres_f_info_380";
			versionPrefer = SharedPrefs.getString(context, prefer, "");
		} else if ("2".equals(versionFlag)) {
			prefer = "key_u_ctres_fa_info_380";
			versionPrefer = SharedPrefs.getString(context, prefer, "");
		}
		try {
			if (!TextUtils.isEmpty(versionPrefer)) {
				jsObj = new JSONObject(versionPrefer);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsObj;
	}
}
