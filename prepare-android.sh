#!/bin/bash
# Build step (generate-sources): puts the classes of the AARs that Maven copied to target/aar on the
# class path, links the app's and the libraries' resources with aapt into target/resources.ap_ and
# tells Robolectric where that file is. $1 is the android.jar that aapt links against.
set -euo pipefail
t=target; u=$t/aar-unpacked
rm -rf $u $t/generated-sources/r
mkdir -p $u $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(); pkgs=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar); out=$t/classes
  case $aar in */test/*) [ -e $t/aar/main/$name.aar ] && continue; out=$t/test-classes;; esac
  d=$u/$name; unzip -qo "$aar" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ $out = $t/classes ] || continue
  # aapt v1 refuses <id name="x"/> in values files
  [ -d $d/res ] && { sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item name="\1" type="id"/>#g' $d/res/values*/*.xml 2>/dev/null || true; res+=(-S $d/res); }
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
rm -f $t/classes/META-INF/MANIFEST.MF $t/test-classes/META-INF/MANIFEST.MF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$1" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
# The app's own R.java, with its fixed ids, is in src/main/java
rm -f $t/generated-sources/r/com/zalvodor/launcher/R.java
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
