#!/usr/bin/env bash
# Unpacks the AARs, puts their classes on the class path and runs aapt (R.java + resources.ap_).
set -eu
T=$1
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
X=$T/aar-unpacked R=$T/generated-sources/r
rm -rf "$X" "$R"
mkdir -p "$X" "$R" "$T/classes" "$T/test-classes"
res=(-S src/main/res) pkgs=
for aar in "$T"/aar/*/*.aar; do
  d=$X/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ "$(basename "$(dirname "$aar")")" = test ]; then   # androidx.test:monitor & co.
    unzip -qo "$d/classes.jar" -d "$T/test-classes"
    continue
  fi
  unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know the <id name="x"/> shorthand that newer AARs use
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if unzip -p "$d/classes.jar" | grep -qaF "${pkg//.//}/R\$"; then   # library code uses its own R
    pkgs=${pkgs:+$pkgs:}$pkg
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" "${res[@]}" \
  --extra-packages "$pkgs" -J "$R" -F "$T/resources.ap_"
