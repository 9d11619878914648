#!/bin/sh
# What Maven can't do for an Android build, run by the pom in generate-sources: puts the classes of each
# AAR that target/aars.txt lists on the class path (test-scoped ones on the tests'), and runs aapt once
# for the app's and the libraries' resources: target/resources.ap_, the libraries' R classes under
# target/r, and the test config through which Robolectric finds them.
set -e
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/r" "$T/lstar"
mkdir -p "$T/aar" "$T/r" "$T/lstar/res/values" "$T/test-classes/com/android/tools"
res=""; packages=""
for entry in $(sed -n 's/^ *[^ ]*:aar:[^:]*:\([a-z]*\):\(\/[^ ]*\).*/\1:\2/p' "$T/aars.txt"); do
  scope=${entry%%:*}; aar=${entry#*:}
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  packages="$packages:$(sed -n 's/.* package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  if [ -d "$dir/res" ]; then
    # aapt 10 rejects <id name="x"/>, which lifecycle-runtime uses.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $dir/res"
  fi
done
# androidx.core declares android:lStar, which Debian's API-29 framework-res lacks: a one-attribute
# "android" package supplies it.
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
cat > "$T/lstar/res/values/lstar.xml" <<XML
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk"
packages=${packages#:}
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I "$FRAMEWORK" -I "$T/lstar.apk" -F "$T/resources.ap_" -J "$T/r" -m \
  --custom-package "${packages%%:*}" --extra-packages "${packages#*:}" 2> "$T/aapt.log" || { cat "$T/aapt.log"; exit 1; }
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=net.tormetia.app
PROPS
