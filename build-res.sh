#!/bin/sh
# Unpacks the AAR dependencies and runs aapt over the app's and the libraries' resources.
set -e
cd target
mkdir -p aar-res generated-sources/r classes test-classes/com/android/tools
res="-S ../src/main/res" pkgs=""
for a in aar/*.aar; do
  n=$(basename "$a" .aar)
  mkdir -p "aar-res/$n" && (cd "aar-res/$n" && jar xf "../../$a")
  [ -f "aar-res/$n/classes.jar" ] && (cd classes && jar xf "../aar-res/$n/classes.jar")
  [ -d "aar-res/$n/res" ] && [ -n "$(ls "aar-res/$n/res")" ] && res="$res -S aar-res/$n/res" && \
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-res/$n/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay ${pkgs:+--extra-packages ${pkgs#:}} -J generated-sources/r \
  -M ../src/main/AndroidManifest.xml $res $( [ -d ../src/main/assets ] && echo "-A ../src/main/assets") \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
printf 'android_merged_manifest=%s/../src/main/AndroidManifest.xml\nandroid_resource_apk=%s/resources.ap_\nandroid_custom_package=com.mivorio.dev130378.app287246\n' \
  "$PWD" "$PWD" > test-classes/com/android/tools/test_config.properties
