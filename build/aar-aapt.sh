#!/usr/bin/env bash
# Run by the build (generate-sources) in target/: unpacks the AARs that Maven copied to aars/
# onto the class paths, then makes R and the resource package hsrc.ap_ with Debian's aapt, and
# the config that Robolectric reads. $1 is the project's folder.
set -e
base=$1
mkdir -p classes test-classes/com/android/tools generated-sources/r
for a in aars/*/*.aar; do
  n=$(basename "$a" .aar)
  mkdir -p "aar/$n"
  unzip -qo "$a" -d "aar/$n"
  out=classes
  case $a in aars/test/*) out=test-classes ;; esac
  if [ -f "aar/$n/classes.jar" ]; then unzip -qo "aar/$n/classes.jar" -d $out; fi
done
# The advertising-ID client is left out: stubs/ holds its stand-in.
rm -rf classes/com/google/android/gms/ads/identifier
res=""
for n in com.android.support.appcompat-v7 com.android.support.support-compat com.android.support.support-media-compat \
    com.android.support.coordinatorlayout com.google.android.gms.play-services-basement; do
  res="$res -S $(ls -d aar/$n-[0-9]*)/res"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" $res \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:com.google.android.gms \
  -J generated-sources/r -F hsrc.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=tw.renlevik.hsrc\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/hsrc.ap_" > test-classes/com/android/tools/test_config.properties
