#!/usr/bin/env bash
# Stand-in for the app's update server (updates.example), set up on this machine: a self-signed
# certificate for updates.example, a trust store and a hosts file for the JVM, and real APKs of
# com.zensanex.dailyprogress at versionCode 8, made with Debian's aapt and signed (v2/v3, no v4)
# with apksigner: release.apk by the key whose certificate is release.cer, other.apk by another key.
# Usage: setup.sh OUTDIR   (needs aapt, android-framework-res, apksigner, keytool, openssl)
set -euo pipefail
out=${1:?output folder}
mkdir -p "$out"
cd "$out"
[ -f release.apk ] && [ -f trust.p12 ] && exit 0
if [ ! -f server.p12 ]; then
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=updates.example" \
    -ext "SAN=dns:updates.example" -keystore server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
fi
keytool -exportcert -rfc -alias server -keystore server.p12 -storepass changeit -file server.pem
openssl pkcs12 -in server.p12 -passin pass:changeit -nodes -nocerts -out server.key 2>/dev/null
rm -f trust.p12
keytool -importcert -noprompt -alias updates -file server.pem -keystore trust.p12 -storetype PKCS12 -storepass changeit
printf '127.0.0.1 updates.example\n' > hosts
cat > AndroidManifest.xml <<XML
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="com.zensanex.dailyprogress" android:versionCode="8" android:versionName="0.7.0">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="29" />
    <application android:label="DailyProgress" />
</manifest>
XML
aapt package -f -M AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F unsigned.apk
for key in release other; do
  [ -f $key.jks ] || keytool -genkeypair -keystore $key.jks -storepass android -keypass android -alias $key \
    -keyalg RSA -keysize 2048 -validity 10000 -dname "CN=DailyProgress $key"
  apksigner sign --ks $key.jks --ks-pass pass:android --ks-key-alias $key --v4-signing-enabled false \
    --out $key.apk unsigned.apk
done
keytool -exportcert -keystore release.jks -storepass android -alias release -file release.cer
