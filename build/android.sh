#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; pom.xml runs it in generate-sources.
#  - unpacks every AAR that Maven copied to target/aars and puts its classes on the class path (target/classes);
#  - links the app's resources with every AAR's through Debian's aapt, writing R for each package
#    in R_PACKAGES and the resource table Robolectric loads (target/resources.ap_);
#  - writes Robolectric's test_config.properties for this checkout.
# Usage: android.sh BASEDIR FRAMEWORK_RES_APK R_PACKAGES
set -euo pipefail
base=$1; framework=$2; packages=$3
target=$base/target
mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/r"

res_args=(-S "$base/src/main/res")
for file in "$target"/aars/*.aar; do
  name=$(basename "$file" .aar); aar=$target/aars/$name/
  rm -rf "$aar"; unzip -q -o "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
  done
  [ -d "$aar"res ] || continue
  # Debian's aapt rejects <id name=".."/> in values and the API 31 attribute android:lStar.
  rm -rf "$target/aar-res/$name"; cp -r "$aar"res "$target/aar-res/$name"
  find "$target/aar-res/$name" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
  res_args+=(-S "$target/aar-res/$name")
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.dorrotro.droneshop
PROPS
