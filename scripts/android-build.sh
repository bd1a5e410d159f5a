#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AndroidX AARs' classes on the class path,
# makes the R classes and the resources apk with Debian's aapt, and builds the native RAW decoder.
# Usage: scripts/android-build.sh TARGET_DIR JAVA_HOME
set -euo pipefail
target=$1
jdk=$2
[ -d "$jdk/include" ] || jdk=$(dirname "$jdk")
framework=/usr/share/android-framework-res/framework-res.apk
classes=$target/classes
mkdir -p "$classes" "$target/aar-res" "$target/generated-sources/r" "$target/native"

# 1. Unpack each AAR: classes.jar (and libs/*.jar) into target/classes, res/ for aapt.
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-res/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"; done
    # aapt v1 reads neither <id name=".."/> nor android:lStar (framework-res.apk is API 29).
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"( )?/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' -e 's# android:lStar="[^"]*"##g'
    fi
  fi
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# 2. R classes for the app and every library package with resources, and the resources apk.
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" -A src/main/assets \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --min-sdk-version 29 --target-sdk-version 35 --extra-packages "$extra"
find "$target/generated-sources/r" -name R.java > "$target/r-sources.txt"
javac -nowarn -source 17 -target 17 -d "$classes" @"$target/r-sources.txt"

# 3. The native RAW decoder (LibRaw), linked with the GLES library for uploadF16.
gcc -O2 -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" \
  src/main/cpp/rawdecode.c -o "$target/native/librawdecode.so" \
  $(pkg-config --cflags --libs libraw_r) -lGLESv2
