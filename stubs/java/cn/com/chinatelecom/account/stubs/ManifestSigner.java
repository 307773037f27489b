/*
 * collect recurses into subfolders, joining their names with slashes into the key prefix. It skips
 * every file named md5.txt at any depth and treats a folder it cannot list as empty.
 */
package cn.com.chinatelecom.account.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Stand-in tool for the account server's signing: writes a resource folder's manifest md5.txt,
 * each file's relative path mapped to its md5 signed with the stand-in's private key, as
 * ZipManager.verifyManifest reads it. Run over src/main/assets/ctares after its pages change:
 * java -cp ... cn.com.chinatelecom.account.stubs.ManifestSigner src/main/assets/ctares
 */
public class ManifestSigner {

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        Files.write(new File(dir, "md5.txt").toPath(), manifest(dir).getBytes(StandardCharsets.UTF_8));
    }

    public static String manifest(File dir) throws Exception {
        TreeMap<String, String> entries = new TreeMap<>();
        collect(dir, "", entries);
        return new JSONObject(entries).toString();
    }

    private static void collect(File dir, String prefix, TreeMap<String, String> entries) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, prefix + file.getName() + "/", entries);
            } else if (!file.getName().equals("md5.txt")) {
                StringBuilder sb = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                    sb.append(String.format("%02x", b));
                }
                entries.put(prefix + file.getName(), AccountServerStub.sign(sb.toString()));
            }
        }
    }
}
