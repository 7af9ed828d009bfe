#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AAR libraries (classes onto the class paths, res/ for
# aapt), links the app's res/ with theirs by Debian's aapt (R classes + resources.ap_), writes
# BuildConfig and Robolectric's test_config.properties. Called by exec-maven-plugin with the build dir.
set -euo pipefail
OUT=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
APP_PKG=pt.aldalor.mafra_experience
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$OUT/generated-sources/android
EX=$OUT/aars/exploded
mkdir -p "$GEN" "$EX" "$OUT/classes" "$OUT/test-classes/com/android/tools"

# Unpack each AAR once; its classes go to classes/ (main) or test-classes/ (test only).
unpack() { # $1 aar dir, $2 classes dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ -d "$EX/$name" ] && continue
    mkdir -p "$EX/$name" && unzip -qo "$aar" -d "$EX/$name"
    for jar in "$EX/$name"/classes.jar "$EX/$name"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    if [ -d "$EX/$name/res" ]; then # aapt v1 rejects some newer library resource forms
      find "$EX/$name/res" -name '*.xml' -path '*/values*' -exec perl -pi -e \
        's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="$1"#g; s#(<attr name="android:[^"]+") format="[^"]*"#$1#g' {} +
      find "$EX/$name/res" -name '*.xml' -path '*/layout*' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
    fi
    echo "$name" >> "$EX/.$(basename "$2")"
  done
}
unpack "$OUT/aars/main" "$OUT/classes"
unpack "$OUT/aars/test" "$OUT/test-classes"

# Link resources: the app's res first (the first -S wins), then each main library's.
RES_ARGS=(-S "${APP_RES:-$ROOT/src/main/res}")
PKGS=()
while read -r name; do
  [ -d "$EX/$name/res" ] && RES_ARGS+=(-S "$EX/$name/res")
  if [ -s "$EX/$name/R.txt" ]; then
    PKGS+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$EX/$name/AndroidManifest.xml")")
  fi
done < "$EX/.classes"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=()
[ -d "$ROOT/src/main/assets" ] && ASSETS=(-A "$ROOT/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$ROOT/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" -I "$FRAMEWORK" -J "$GEN" --custom-package "$APP_PKG" \
  --extra-packages "$EXTRA" -F "$OUT/resources.ap_"

mkdir -p "$GEN/${APP_PKG//.//}"
perl -pe 's/\$\{(\w+)\}/$ENV{$1}/g' "$ROOT/build/BuildConfig.java.in" > "$GEN/${APP_PKG//.//}/BuildConfig.java"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF
