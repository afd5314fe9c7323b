#!/usr/bin/env bash
# Maven's generate-sources step (see pom.xml). Maven resolves AARs but puts none on a class path:
# this unpacks each AAR that dependency:copy-dependencies left in target/aars onto the class paths
# (classes.jar and libs/*.jar; the main ones into target/classes, Robolectric's own into
# target/test-classes), then compiles the app's, Capacitor's and the AARs' res with Debian's aapt
# into the resource APK that Robolectric reads, with Capacitor's assets, and generates the
# libraries' R classes. The app's own R is src/main/java/hr/privenix/driver/R.java, whose ids
# res/values/public.xml pins.
# Usage: aapt.sh <target dir> <capacitor src/main dir> <framework-res.apk>
set -euo pipefail
target=$1 capacitor=$2 framework=$3
main=$(cd "$(dirname "$0")/../src/main" && pwd)
work=$target/aar gen=$target/generated-sources/r assets=$target/assets
rm -rf "$work" "$gen" "$assets"
mkdir -p "$work" "$gen" "$assets" "$target/classes" "$target/test-classes/com/android/tools"

res=(-S "$main/res" -S "$capacitor/res")
packages=()

# unpack AAR CLASSES_DIR: unzips the AAR into $work and its jars' classes into CLASSES_DIR.
unpack() {
  dir=$work/$(basename "$1" .aar)
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
}

for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  if [ -d "$dir/res" ]; then
    # aapt 1 knows ids only in their older form.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$assets/"; fi
  # A library that has resources of its own reads them through its own R class.
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  if [ ! -f "$target/aars/main/$(basename "$aar")" ]; then unpack "$aar" "$target/test-classes"; fi
done
cp -r "$capacitor/assets/." "$assets/"

# The first -S wins, so the app's res override the libraries'.
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$main/AndroidManifest.xml" -I "$framework" "${res[@]}" -A "$assets" \
  -J "$gen" --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=hr.privenix.driver
PROPS
