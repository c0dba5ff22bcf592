#!/bin/sh
# Maven puts no AAR on a class path: this unpacks the AARs that maven-dependency-plugin copied to target/aars,
# puts their classes into target/classes, compiles their resources with the app's through aapt into
# target/resources.ap_ with R classes in target/generated-sources/r, and points Robolectric at them.
# Usage: android-prepare.sh AAPT FRAMEWORK_RES_APK BUILD_DIR (run from the project's folder by Maven).
set -e
AAPT=$1
FRAMEWORK=$2
T=$3
mkdir -p $T/classes $T/aar-x $T/generated-sources/r $T/test-classes/com/android/tools
RES=""
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
PKGS=""
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aar-x/$name
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} + 2>/dev/null || true
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
  case $name in
    support-compat-28*|customview-28*|exifinterface-28*) continue ;; # classes only: their res clash with androidx.core's
  esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES="$RES -S $d/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS="${PKGS:+$PKGS:}$pkg"
  fi
done
$AAPT package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I "$FRAMEWORK" -J $T/generated-sources/r --custom-package com.quavotec.pireminder --extra-packages "$PKGS" \
  -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.quavotec.pireminder
EOF
