#!/bin/bash
# Stand-in for the account server's signing step: re-signs the bundled H5 manifest
# src/main/assets/ctares/md5.txt with the stand-in's private key (ManifestSigner). Run after any page edit.
D=$(mktemp -d /tmp/sign.XXXX); cd "$(dirname "$0")/.."
AJ=/root/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
javac -nowarn -encoding UTF-8 -d $D -cp $AJ stubs/java/cn/com/chinatelecom/account/stubs/{ManifestSigner,AccountServerStub}.java 2>&1 | grep -v "^Note:"
java -cp $D:$AJ cn.com.chinatelecom.account.stubs.ManifestSigner src/main/assets/ctares && echo "signed $(ls src/main/assets/ctares | grep -vc md5.txt) files"
rm -rf $D
