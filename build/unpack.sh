#!/usr/bin/env bash
# Unpacks the androidx AARs and jars that maven-dependency-plugin copied into target/deps: their
# classes go to target/classes (test-only ones to target/test-classes), and Debian's aapt compiles
# the app's resources with theirs into target/app.ap_ and makes the libraries' R classes. The
# hand-written R.java of the app stays. Usage: build/unpack.sh <android-all.jar>
set -euo pipefail
ANDROID_JAR=$1
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar $T/gen
stamp=$T/aar/.done
if [ -f $stamp ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer $stamp 2>/dev/null)" ]; then
  exit 0
fi

unjar() { unzip -qo "$1" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF' 'META-INF/versions/*' -d "$2" 2>/dev/null || [ $? -eq 11 ]; }

resdirs=(); pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for f in $T/deps/$kind/*; do
    name=$(basename "$f"); name=${name%.*}
    case "$f" in
      *.jar) unjar "$f" $out ;;
      *.aar)
        d=$T/aar/$name; rm -rf "$d"; mkdir -p "$d"
        unzip -qo "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" $out
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$j" $out; done
        if [ $kind = main ] && [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
          # aapt1 can't read aapt2's short <id name="x"/>.
          find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
          # framework-res is API 29: core's ColorStateListItem names android:lStar (API 31).
          if grep -rq 'name="android:lStar"' "$d/res"; then
            find "$d/res" -name '*.xml' -exec sed -i 's#name="android:lStar"#name="android_lStar"#g' {} +
            echo '<resources><attr name="android_lStar" format="float"/></resources>' > "$d/res/values/lstar.xml"
          fi
          resdirs+=(-S "$d/res")
          pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi ;;
    esac
  done
done

rm -rf $T/gen; mkdir -p $T/gen
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${resdirs[@]}" -A src/main/assets -I $FW -J $T/gen --extra-packages "$extra" -F $T/app.ap_
rm -f $T/gen/ru/ralbevel/browser/R.java
javac -nowarn -d $T/classes -cp "$ANDROID_JAR" $(find $T/gen -name R.java)
touch $stamp
