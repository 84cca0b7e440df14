#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven copied the AARs into target/aar/main and target/aar/all.
# Their classes go into target/classes (test-only ones into target/test-classes); Debian's aapt
# packages the app's res with theirs for Robolectric and generates the libraries' R classes.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/r && mkdir -p $t/aar-x $t/r $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aar/all/*.aar; do
  name=$(basename "$aar" .aar) x=$t/aar-x/$name
  dest=$t/test-classes
  [ -f $t/aar/main/$name.aar ] && dest=$t/classes
  unzip -qo "$aar" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $dest; done
  if [ $dest = $t/classes ] && [ -d "$x/res" ]; then
    # aapt 1 knows neither aapt2's <id name=".."/> nor the API 31 attribute android:lStar.
    find "$x/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's# android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$x/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/r -F $t/resources.ap_
# The app's own R.java is committed.
rm $t/r/com/dralevia/readysendgo/R.java
# androidx.core reads ColorStateListItem_android_lStar; aapt 1 made none, so alias it.
sed -i -E 's/(public static int ColorStateListItem_lStar=([0-9]+);)/\1 public static int ColorStateListItem_android_lStar=\2;/' \
  $t/r/androidx/core/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.dralevia.readysendgo
END
