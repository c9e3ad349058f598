#!/bin/sh
# Unpacks the AAR dependencies, compiles the resources with Debian's aapt and writes R.java and
# the resource APK that Robolectric reads.
set -e
T=target
cd "$T/aars"
for f in *.aar; do rm -rf "${f%.aar}"; unzip -qo "$f" -d "${f%.aar}"; done
# aapt 1 does not know the aapt2-only <id name="..."/> tag
sed -i 's/<id name=/<item type="id" name=/' */res/values/values.xml 2>/dev/null || true
cd ../..
mkdir -p $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
RES=$(for d in $T/aars/*/res; do printf ' -S %s' "$d"; done)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.viewmodel:androidx.savedstate
for j in $T/aars/*/classes.jar; do unzip -qo "$j" -d $T/classes; done
printf 'android_resource_apk=%s/%s/resources.ap_\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\n' "$PWD" "$T" "$PWD" > $T/test-classes/com/android/tools/test_config.properties
