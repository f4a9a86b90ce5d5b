#!/usr/bin/env bash
# Run by Maven at generate-sources: unzips the aars that maven-dependency-plugin copied into
# target/aars, puts their classes into target/aar-classes, runs Debian's aapt over the app's and
# the libraries' resources (R sources into target/generated-sources/r, resources into
# target/app.ap_) and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/aar-classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/aar/$name
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    # aapt 1 does not know <id name="x"/> in library values.
    find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $t/aar-classes
    done
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  case "$pkg" in
    androidx.lifecycle.runtime|androidx.lifecycle.viewmodel.savedstate) ;;  # committed R classes
    *) pkgs+=("$pkg") ;;
  esac
  # The support library's and android.arch's attributes clash with androidx.core's.
  case "$name" in
    com.android.support.*|android.arch.*) ;;
    *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;;
  esac
done
framework=/usr/share/android-framework-res/framework-res.apk
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I $framework \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/app.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.veldatro.android.ndr
PROPS
