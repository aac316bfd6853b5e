#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes), links the app's and
# the libraries' resources with Debian's aapt2 against Debian's framework-res.apk, writes R.java and the
# test_config.properties that tells Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-$PWD/target}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT2=${AAPT2:-aapt2}
rm -rf "$T/aar" "$T/flat" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar" "$T/flat" "$T/generated-sources/r" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools"
overlays=() pkgs=()
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar) d=$T/aar/$n/
  unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  [ -d "$d"assets ] && cp -r "$d"assets/. "$T/assets/"
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    "$AAPT2" compile --dir "$d"res -o "$T/flat/$n.zip"
    overlays+=(-R "$T/flat/$n.zip")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  fi
done
"$AAPT2" compile --dir src/main/res -o "$T/flat/app.zip"
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$T/assets/"; fi
extra=$(IFS=:; echo "${pkgs[*]}")
"$AAPT2" link -I "$FW" --manifest src/main/AndroidManifest.xml \
  "${overlays[@]}" -R "$T/flat/app.zip" --auto-add-overlay \
  -A "$T/assets" --java "$T/generated-sources/r" --extra-packages "$extra" \
  -o "$T/app.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.dravodor.friendsapp
P
