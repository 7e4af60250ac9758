#!/usr/bin/env bash
# Run by Maven: puts the AARs' classes on the class path, and makes their R classes and
# Robolectric's resource apk with Debian's aapt, from copies that it accepts.
set -e
cd target
rm -rf aar-x r && mkdir -p aar-x r classes
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] || continue
  find "$d/res" -name '*.xml' -exec sed -i -e '/name="android:lStar"/d' \
    -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' {} +
  res+=" -S $d/res"
  pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res --extra-packages "${pkgs#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F classes/resources.apk
javac -nowarn -d classes $(find r -name R.java)
