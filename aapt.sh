#!/usr/bin/env bash
# Chamado pelo pom (generate-sources): desempacota as AARs, gera R.java e target/resources.ap_
# com o aapt do Debian, e escreve a configuração de recursos do Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target/aar target/classes target/generated-sources/r target/test-classes/com/android/tools
res=() pkgs=()
for scope in main test; do
  for aar in target/aar-$scope/*.aar; do
    d=target/aar/$(basename "$aar" .aar)
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    [ $scope = main ] && out=classes || out=test-classes
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/$out
    [ $scope = main ] && [ -d "$d/res" ] || continue
    # O aapt v1 rejeita <id name=".."/>, e o framework-res da API 29 não tem android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g; s/<attr name="android:lStar" *\/>/<attr name="android_lStar" format="float"\/>/' {} +
    res+=(-S "$d/res"); pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J target/generated-sources/r -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.tordetra.streamer\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
