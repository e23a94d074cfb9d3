#!/bin/bash
# Android build steps that Maven has no plugin for; pom.xml runs this in generate-sources.
# $1 is the JDK home (for the JNI headers).
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. Unpack each AAR; its classes go into the output folders, which are always on the class path.
unpack() { # $1 folder of copied AARs, $2 class output folder
  mkdir -p "$2"
  for aar in $(find "$1" -name '*.aar' | sort); do
    # named with the group's last part too: two AARs share the name runtime-1.1.1.aar
    dir=$T/aar/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)
    [ -d "$dir" ] || { mkdir -p "$dir" && (cd "$dir" && jar xf "$(realpath "$OLDPWD/$aar")"); }
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$2" && jar xf "$(realpath "$OLDPWD/$jar")")
    done
  done
  rm -rf "$2/META-INF"
}
unpack $T/aars/main $T/classes
unpack $T/aars/test $T/test-classes

# 2. The binary asset: the tool stand-ins, with manifest-only jars that hand on to Debian's jars.
rm -rf $T/binary $T/assets && mkdir -p $T/assets
cp -r stubs/binary $T/binary
for mf in stubs/jars/*.mf; do
  jar cfm "$T/binary/openjdk/$(basename "$mf" .mf).jar" "$mf"
done
(cd $T/binary && jar cfM ../assets/binary .)

# 3. R for the app and its libraries, and the resources apk that Robolectric reads.
res=(-S src/main/res)
for lib in appcompat-v7 design preference-v7 recyclerview-v7 cardview-v7 transition coordinatorlayout support-compat; do
  res+=(-S "$T/aar/support-$lib-28.0.0/res")
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK "${res[@]}" \
  --extra-packages android.support.design:android.support.v7.preference:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.v7.cardview:android.support.transition:android.support.coordinatorlayout:android.support.compat \
  -A $T/assets -J $T/generated-sources/r -F $T/resources.ap_

# 4. The native library.
mkdir -p $T/native $T/tmp
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o $T/native/librmdir.so src/main/jni/rmdir.c
