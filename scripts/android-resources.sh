#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks the AARs that copy-dependencies left in
# aars/main and aars/test, puts their classes on the main and test class paths, then one aapt run
# makes every R class and the resource apk, and Robolectric is told where they are.
# Arguments: the project folder, the framework-res.apk to link against.
set -euo pipefail
base=$1
framework=$2
rm -rf unpacked assets generated-sources/r
mkdir -p unpacked assets classes test-classes/com/android/tools generated-sources/r
for aar in aars/main/*.aar aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -d "unpacked/$name" ] && continue
  unzip -qo "$aar" -d "unpacked/$name"
  case $aar in aars/main/*) out=classes ;; *) out=test-classes ;; esac
  if [ -f "unpacked/$name/classes.jar" ]; then
    unzip -qo "unpacked/$name/classes.jar" -d "$out"
  fi
  case $name in android.arch.*) rm -rf "unpacked/$name/res" ;; esac
done
res=()
pkgs=''
for dir in unpacked/*; do
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." assets/; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "${pkgs#:}" -A assets \
  -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" com.example.davide.myapplication \
  > test-classes/com/android/tools/test_config.properties
