#!/bin/bash
# Unzips the AARs that copy-dependencies put in target/aar onto the class path, then has Debian's
# aapt make R (for the app, its libraries and every AAR package) and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
res=(-S src/main/res); pk=(com.eldazo.scanm com.talbemex.dms com.talbemex.dms.helpers.camerahelper)
mkdir -p target/classes target/generated-sources/r
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d target/classes -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pk+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml -A src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pk[*]}")" -F target/resources.ap_
