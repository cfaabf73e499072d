#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and the resource APK with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/aar-res $t/generated-sources/r
unpack() { # aar dir, classes dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); tmp=$t/aar-res/$name
    rm -rf "$tmp"; mkdir -p "$tmp"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$tmp" 2>/dev/null || [ $? -eq 11 ]
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ]; fi
    done
  done
}
if [ "${1:-}" != r ]; then # "r": only make R and the resource APK again
  unpack $t/aar $t/classes
  unpack $t/aar-test $t/test-classes
fi
res=(); pkgs=()
for d in $t/aar-res/*/; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -A src/main/assets --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
# MyApplication loads "native-lib"; the app declares no native methods, so an empty library serves the host JVM.
mkdir -p $t/native
gcc -shared -fPIC -x c /dev/null -o $t/native/libnative-lib.so
