#!/bin/bash
# Unpacks the support library and ActionBarSherlock AARs that Maven copied to target/aars, puts
# their classes on the class paths, and compiles res/ with theirs through Debian's aapt, writing
# R.java for the app and for the library packages that read their own R.
set -euo pipefail
target="$1"; classes="$2"; testclasses="$3"; gen="$4"
src="$(dirname "$0")/src/main"
x="$target/aars/x"
mkdir -p "$x" "$gen" "$classes" "$testclasses/com/android/tools"
for aar in "$target"/aars/*/*.aar; do
  scope="$(basename "$(dirname "$aar")")"; name="$(basename "$aar" .aar)"
  rm -rf "$x/$scope/$name"; mkdir -p "$x/$scope/$name"; unzip -qo "$aar" -d "$x/$scope/$name"
  [ "$scope" = compile ] && dest="$classes" || dest="$testclasses"
  for jar in "$x/$scope/$name"/classes.jar "$x/$scope/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
done
# aapt v1 refuses attributes that appcompat-v7 and ActionBarSherlock both define with other
# formats: ABS's copies become plain references to appcompat's.
abs="$x/compile/com.actionbarsherlock.actionbarsherlock/res/values/values.xml"
perl -0pi -e 's{<attr name="(navigationMode|displayOptions|actionBarSize)"[^/>]*>.*?</attr>}{<attr name="$1"/>}gs;
  s{<attr name="(windowMinWidthMajor|windowMinWidthMinor|navigationMode|displayOptions|actionBarSize)" format="[^"]*"\s*/>}{<attr name="$1"/>}g;
  s{<attr name="background" format="reference\|color"\s*/>}{}g' "$abs"
res() { echo "-S $x/compile/$1/res"; }
aapt package -f -m --auto-add-overlay -0 mp3 -J "$gen" -M "$src/AndroidManifest.xml" -S "$src/res" \
  $(res com.android.support.appcompat-v7) $(res com.android.support.support-compat) \
  $(res com.android.support.recyclerview-v7) $(res com.android.support.coordinatorlayout) \
  $(res com.actionbarsherlock.actionbarsherlock) -A "$src/assets" \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:com.actionbarsherlock \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" 2>&1 | grep -v 'iCCP' || true
[ -f "$target/resources.ap_" ] && [ "$target/resources.ap_" -nt "$src/AndroidManifest.xml" ] || { echo "aapt failed" >&2; exit 1; }
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath "$src/AndroidManifest.xml")
android_resource_apk=$target/resources.ap_
android_custom_package=com.evronor.thuglife
PROPS
