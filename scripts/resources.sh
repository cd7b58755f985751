#!/usr/bin/env bash
# Resource step of the Maven build (phase generate-sources), given the build directory.
# 1. Unpacks each AAR that maven-dependency-plugin copied to <target>/aars: its classes.jar and
#    libs/*.jar into <target>/classes, its res (rewritten for aapt 1) into <target>/aar/<name>/res.
# 2. Runs Debian's aapt over src/main/res and every AAR's res: R for com.veldevan.shop (inner
#    classes not final, so that each library's R can extend them), the resource apk, and the
#    test_config.properties that Robolectric reads.
# 3. Gives each library package (and each package in scripts/r-packages.txt) an R whose inner
#    classes extend the app's, so their fields resolve to the merged ids.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

aars="$target/aars" unpacked="$target/aar" gen="$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$gen"
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$unpacked/$name"
  [ -f "$dir/.done" ] && [ "$dir/.done" -nt "$aar" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$target/classes" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/MANIFEST.MF' > /dev/null
  done
  if [ -d "$dir/res" ]; then
    python3 "$root/scripts/aar_res.py" "$dir/res"
  fi
  touch "$dir/.done"
done

res_args=()
[ -d "$root/src/main/res" ] && res_args+=(-S "$root/src/main/res")
packages=()
for dir in "$unpacked"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
assets="$root/src/main/assets"; mkdir -p "$assets"

rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" -A "$assets" \
  -J "$gen" -F "$target/resources.ap_"

app_r="$gen/com/veldevan/shop/R.java"
sed -i 's/public static final class /public static class /' "$app_r"
classes=$(sed -n 's/^ *public static class \([a-z]*\) {.*/\1/p' "$app_r")
[ -f "$root/scripts/r-packages.txt" ] && while read -r pkg; do
  case "$pkg" in ''|\#*) ;; *) packages+=("$pkg");; esac
done < "$root/scripts/r-packages.txt"
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$pkg" = com.veldevan.shop ] && continue
  out="$gen/${pkg//.//}/R.java"; mkdir -p "$(dirname "$out")"
  {
    echo "package $pkg;"
    echo "/** Generated: this package's resources are the app's merged ones. */"
    echo "public final class R {"
    for c in $classes; do echo "  public static final class $c extends com.veldevan.shop.R.$c {}"; done
    echo "}"
  } > "$out"
done

config="$target/test-classes/com/android/tools"; mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$assets
android_custom_package=com.veldevan.shop
PROPS
