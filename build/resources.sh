#!/bin/bash
# Unpacks the support-library AARs (classes into the build's classes, res for aapt) and builds R and the resource table.
# $1: the build directory (target by default).
set -e
cd "$(dirname "$0")/.."
T=${1:-target}; mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=""; P="com.garmeren.android.poker"
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -q -o $a)
  case $d in */androidx.test*) C=$T/test-classes;; *) C=$T/classes;; esac
  [ -f $d/classes.jar ] && { unzip -q -o $d/classes.jar -x 'META-INF/*' -d $C 2>/dev/null || [ $? -eq 11 ]; }
  [ -d $d/res ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $P
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.garmeren.android\n' \
  "$(cd $T && pwd)/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" > $T/test-classes/com/android/tools/test_config.properties
