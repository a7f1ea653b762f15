#!/usr/bin/env bash
# Puts the AARs' classes on the classpath and compiles their resources with the app's through Debian's aapt.
set -eu
cd "$(dirname "$0")/target"
res=() pkgs=()
for aar in aar/*.aar; do
    d=aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes
    done
    if [ -d "$d/res" ]; then
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g'
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
mkdir -p gen test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d classes $(find gen -name R.java)
echo "android_resource_apk=$PWD/resources.apk" > test-classes/com/android/tools/test_config.properties
