#!/bin/bash
# Called by the pom: unpacks the AARs that Maven copied to target/aar (their classes go to target/classes),
# then Debian's aapt makes R for the app and each AAR package, and the resource APK that Robolectric loads.
set -e
t=$PWD/target
rm -rf $t/aarx $t/r
mkdir -p $t/aarx $t/classes $t/r $t/test-classes/com/android/tools
pkgs=com.midazo.hoki55
res=
for a in $t/aar/*.aar; do
    d=$t/aarx/$(basename $a .aar)
    unzip -qo $a -d $d
    unzip -qo $d/classes.jar -d $t/classes
    if [ -d $d/res ]; then
        res="$res -S $d/res"
        pkgs="$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages $pkgs -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/src/main/AndroidManifest.xml $t/resources.ap_ \
    > $t/test-classes/com/android/tools/test_config.properties
