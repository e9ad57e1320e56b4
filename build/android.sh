#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the AARs onto the class path, builds R and
# the resource table with Debian's aapt, compiles the native stand-ins in stubs/ and writes the
# file through which Robolectric finds the manifest and resources.
set -euo pipefail
top=$(pwd)
t=$top/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/native"

# 1. AARs: classes (with META-INF/*.kotlin_module) onto target/classes, res to a staging copy
stamp=$t/aar-unpacked/.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$t/aar" -newer "$stamp" -name '*.aar' 2>/dev/null)" ]; then
  rm -rf "$t/aar-unpacked"; mkdir -p "$t/aar-unpacked"
  for aar in "$t"/aar/*.aar; do
    d=$t/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then
      case "$(basename "$aar")" in
        monitor-*) (mkdir -p "$t/test-classes" && cd "$t/test-classes" && unzip -qo "$d/classes.jar" -x 'META-INF/MANIFEST.MF') ;;
        *) (cd "$t/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/MANIFEST.MF') ;;
      esac
    fi
    if [ -d "$d/res" ]; then
      # aapt v1 rejects three forms these AARs use
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g; s#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
      find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    fi
  done
  touch "$stamp"
fi

# 2. R for the app, every library package and the code's own extra R packages
libs=() pkgs=()
for d in "$t"/aar-unpacked/*/; do
  case "$d" in *monitor-*) continue ;; esac
  [ -d "$d/res" ] && libs+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "unnamed:com.dalnonia.base:${pkgs[*]}")
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" -A src/main/assets \
  -I "$fw" -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
# socket/R.java is the code's own and stays
rm -f "$t/generated-sources/r/com/dalnonia/socket/R.java"

# 3. Native stand-ins: stubs/native/<lib>/*.c -> target/native/lib<lib>.so
for d in stubs/native/*/; do
  [ -d "$d" ] || continue
  lib=$(basename "$d")
  gcc -shared -fPIC -O1 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$t/native/lib$lib.so" "$d"/*.c
done

# 4. Where Robolectric finds the manifest and resources
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.dalnonia.transfer.line
PROPS
