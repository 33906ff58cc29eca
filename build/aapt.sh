#!/usr/bin/env bash
# Compiles the app's res/ and every library AAR's res/ into one resource table with Debian's aapt (v1),
# writes the libraries' R classes (same ids) and Robolectric's test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
res=$target/aar-res
rm -rf "$res" "$target/generated-sources/r"
mkdir -p "$res" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
args=() pkgs=()
for dir in "$target"/aar/*/ "$target"/aar/test/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.viewpager's R is the first commit's src/main/java/androidx/viewpager/R.java.
  [ "$pkg" != androidx.viewpager ] && [ -f "$dir/R.txt" ] && pkgs+=("$pkg")
  [ -d "$dir/res" ] || continue
  copy=$res/$(basename "$dir")
  cp -r "$dir/res" "$copy"
  # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
  { grep -rlZ -e '<id name=' -e 'android:lStar' "$copy" || true; } | xargs -0 -r sed -i \
    -e 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' -e '/android:lStar/d'
  args+=(-S "$copy")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The app's R is the first commit's src/main/java/app/ralrevel/preview/R.java (ids pinned in res/values/public.xml).
rm -rf "$target/generated-sources/r/app"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=app.ralrevel.preview
PROPS
