#!/usr/bin/env bash
# Android resources for the JVM build: unpacks the androidx AARs (classes into the class path),
# links the app's and the AARs' resources with Debian's aapt2 into one table with the ids of
# R.java, compiles the libraries' R classes and tells Robolectric where the table and manifest are.
# Usage: resources.sh <target dir> <project dir>
set -euo pipefail
T=$1 P=$2 FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AARS=$T/aars GEN=$T/generated-sources/aar-r FLAT=$T/aar-flat
rm -rf "$AARS" "$GEN" "$FLAT"; mkdir -p "$AARS" "$GEN" "$FLAT" "$T/classes" "$T/test-classes/com/android/tools"
pkgs=() links=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in "$T"/aar-files/$scope/*.aar; do
    name=$(basename "$f" .aar)
    [ $scope = test ] && [ -f "$T/aar-files/main/$name.aar" ] && continue
    d=$AARS/$name; unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    [ $scope = test ] && continue
    # Debian's framework-res.apk is API 29: drop resources for newer APIs and the attribute lStar (API 31).
    find "$d" -path '*/res/*' -maxdepth 2 -type d | while read -r dir; do
      if [[ $(basename "$dir") =~ -v([0-9]+)$ ]] && (( BASH_REMATCH[1] > 29 )); then rm -rf "$dir"; fi
    done
    grep -rl 'android:lStar"' "$d"/res/values* 2>/dev/null | xargs -r sed -i '/<attr name="android:lStar"\/>/d; /<item name="android:lStar">/d' || true
    [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    [ -d "$d/res" ] && aapt2 compile --dir "$d/res" -o "$FLAT/$name.zip" && links+=(-R "$FLAT/$name.zip")
  done
done
# aapt2 can't read these newer attributes with the API 29 framework; Robolectric reads the full manifest.
sed -e 's/ *android:dataExtractionRules="[^"]*"//; s/ *android:foregroundServiceType="specialUse"//' \
  "$P/src/main/AndroidManifest.xml" > "$T/AndroidManifest-aapt.xml"
# The ids of the given R.java, so the table and the class agree.
sed -n 's/.*class \([a-z]*\) {/\1/p; s/.*int \([A-Za-z_]*\) = \(0x[0-9a-f]*\);/\1 \2/p' "$P/src/main/java/com/teltetor/mobile/R.java" |
  awk 'NF == 1 { type = $1 } NF == 2 { print "com.teltetor.mobile:" type "/" $1 " = " $2 }' > "$T/stable-ids.txt"
aapt2 compile --dir "$P/src/main/res" -o "$FLAT/app.zip"
aapt2 link --auto-add-overlay --non-final-ids -I "$FRAMEWORK" --manifest "$T/AndroidManifest-aapt.xml" \
  --stable-ids "$T/stable-ids.txt" --java "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -o "$T/resources.ap_" "$FLAT/app.zip" "${links[@]}"
rm "$GEN/com/teltetor/mobile/R.java"   # the app's R is src/main/java/com/teltetor/mobile/R.java
javac -nowarn -d "$T/classes" $(find "$GEN" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_custom_package=com.teltetor.mobile
P
