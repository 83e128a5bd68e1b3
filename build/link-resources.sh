#!/bin/sh
# Does for Maven what the Android Gradle plugin would: puts the AARs' classes on the class path and
# links the app's, Capacitor's and the AARs' resources and assets with aapt 1 into the resource apk
# that Robolectric reads, with R classes for the library packages (see README.md).
set -e
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/assets $T/generated-sources/r $T/lstar
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/assets $T/generated-sources/r $T/lstar/res/values

RES="-S src/main/res -S $CAP/res"
PKGS=com.getcapacitor.android
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  x=$T/aar/x/$name
  unzip -q -o "$aar" -d "$x"
  out=$T/classes
  case "$aar" in $T/aar/test/*) out=$T/test-classes ;; esac
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
  done
  if [ -d "$x/assets" ] && [ "$out" = $T/classes ]; then cp -r "$x/assets/." $T/assets/; fi
  if [ -d "$x/res" ] && [ "$out" = $T/classes ]; then
    # aapt 1 does not know aapt2's <id name="x"/> form.
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    RES="$RES -S $x/res"
  fi
  if [ -s "$x/R.txt" ] && [ "$out" = $T/classes ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
    # androidx.viewpager.R is a committed source.
    if [ "$pkg" != androidx.viewpager ]; then PKGS="$PKGS:$pkg"; fi
  fi
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/

# API-29 framework-res lacks android:lStar (API 31), which AndroidX core uses: a tiny "android"
# package declares it at its real id.
cat > $T/lstar/AndroidManifest.xml <<'XML'
<manifest package="android"/>
XML
cat > $T/lstar/res/values/lstar.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -I $FRAMEWORK -F $T/lstar/lstar.apk

# The main R goes to Capacitor's package, so no second com.altalix.shell.R is made.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -A $T/assets \
  -I $FRAMEWORK -I $T/lstar/lstar.apk -F $T/resources.ap_ -J $T/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$PKGS"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.altalix.shell
PROPS
