#!/usr/bin/env bash
# Called by pom.xml in generate-sources, with target/ as $1 and the JDK's home as $2: puts the classes of
# each AAR (from target/aars, target/aars-test) on the class path, links all resources with Debian's aapt
# into com.aries.game.R, the libraries' R classes and target/resources.ap_, builds the native stand-ins
# from stubs/native and tells Robolectric where the app's manifest and resources are.
set -e
t=$1; jdk=$2
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/native
res=''; pkgs=''
for a in $t/aars/*/*.aar $t/aars-test/*/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  case $a in $t/aars-test/*) out=$t/test-classes;; *) out=$t/classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f $j ]; then unzip -qqo $j -d $out -x 'META-INF/*'; fi
  done
  case $a in $t/aars-test/*) continue;; esac
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $d/res"
  fi
  if [ -s $d/R.txt ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  -J $t/generated-sources/r --extra-packages ${pkgs#:} -F $t/resources.ap_
for c in stubs/native/*.c; do
  gcc -shared -fPIC -I$jdk/include -I$jdk/include/linux -o $t/native/lib$(basename $c .c).so $c
done
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.aries.game\n' \
  $PWD/src/main/AndroidManifest.xml $t/resources.ap_ > $t/test-classes/com/android/tools/test_config.properties
