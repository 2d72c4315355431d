#!/bin/sh
# Called by Maven (exec-maven-plugin, phase generate-sources) after dependency:copy-dependencies has
# copied every AAR to target/aars/<groupId>.<artifactId>-<version>.aar:
#   1. unpacks each AAR and unzips its classes.jar into target/classes
#      (androidx.test.* AARs, which Robolectric brings at test scope, into target/androidx-test-classes,
#      which Surefire puts on the test class path without scanning it for tests)
#   2. compiles the resources with Debian's aapt: the app's res/ first, then the res/ of every AAR
#      that has resource files; --extra-packages makes an R class for each of those AARs' packages
#   3. writes com/android/tools/test_config.properties, which points Robolectric at the .ap_
# Usage: sh aapt.sh <project.build.directory>   (paths must not contain spaces)
set -eu
T=$(cd "${1:-target}" && pwd)
B=$(cd "$(dirname "$0")" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/androidx-test-classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

RES=""; PKGS=""
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  case "$name" in
    androidx.test.*) dest="$T/androidx-test-classes" ;;
    *) dest="$T/classes" ;;
  esac
  unzip -qo "$dir/classes.jar" -d "$dest"
  if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -1)" ]; then
    RES="$RES -S $dir/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" $RES -A "$B/src/main/assets" \
  -I "$FW" \
  --extra-packages "${PKGS#:}" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.torratec.powerfailuremonitorfree
PROPS
