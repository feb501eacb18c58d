#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied
# every AAR file into target/aar/main (compile/runtime scope) and target/aar/test (test scope).
#  1. unpacks each AAR into target/aar/<scope>/<name>/, puts each AAR's classes.jar (+ libs/*.jar) into target/classes resp. target/test-classes
#  2. links app res + every AAR's res with Debian's aapt against framework-res (API 29):
#     R.java for the app package and every AAR package (--extra-packages), and the resource apk
#  3. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1                      # ${project.basedir}
OUT=$2                       # ${project.build.directory}
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$OUT/generated-sources/aapt
TCFG=$OUT/generated-test-resources/aapt/com/android/tools
APK=$OUT/app-resources.ap_

rm -rf "$GEN" "$TCFG"; mkdir -p "$GEN" "$TCFG" "$OUT/classes" "$OUT/test-classes"

res_args=(-S "$BASE/src/main/res")   # first -S wins: app resources override library ones
pkgs=()
for scope in main test; do
  dest=$OUT/classes; [ "$scope" = test ] && dest=$OUT/test-classes
  for aar in "$OUT/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}/
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest" || [ $? -le 1 ]; fi   # 1 = warning (empty classes.jar)
    done
    [ "$scope" = main ] || continue          # test AARs (androidx.test) need no resources here
    if [ -d "$d/res" ]; then
      # aapt2-only syntax that aapt 1 rejects: <id name=".."/> ("Found tag id where item is expected")
      # and a format on a redeclared android: attr ("Attribute "android:translationX" has already been defined")
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr[^>]*) format="[^"]*"([^>]*name="android:)#\1\2#g' \
        -e 's#(<attr[^>]*name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' {} +
      res_args+=(-S "${d%/}/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
rm -f "$OUT/classes/META-INF/MANIFEST.MF" "$OUT/test-classes/META-INF/MANIFEST.MF"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" "${res_args[@]}" \
  --extra-packages "$extra" -J "$GEN" -F "$APK"
set +x

cat > "$TCFG/test_config.properties" <<PROPS
android_resource_apk=$APK
android_merged_manifest=$MANIFEST
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
PROPS
echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs, R for $(echo "$extra" | tr ':' '\n' | wc -l) extra packages"
