#!/usr/bin/env bash
# Build step run by Maven in generate-sources (pom.xml, exec-maven-plugin):
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class path (target/classes), runs Debian's aapt over src/main/res and the AARs' resources to make
# R.java for the app and every library plus the resource APK, and writes the file through which
# Robolectric finds the manifest and that APK.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
aars="$target/aars"
unpacked="$target/aar-unpacked"
gen="$target/generated-sources/r"
framework=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

stamp="$target/.android-resources.stamp"
if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$aars" "$0" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi

rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes"; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e '/<attr name="android:lStar"\s*\/>/d'
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -F "$target/resources.ap_" --auto-add-overlay --extra-packages "$extra"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar: give it the index of the
# app's own lStar attribute, which stands in the same place of that styleable.
core_r="$gen/androidx/core/R.java"
if [ -f "$core_r" ] && ! grep -q ColorStateListItem_android_lStar "$core_r"; then
  value=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' "$core_r" | head -1)
  sed -i "s/^\( *\)public static final int ColorStateListItem_lStar *=.*/&\n\1public static final int ColorStateListItem_android_lStar = $value;/" "$core_r"
fi

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.selronix.player
EOF
touch "$stamp"
