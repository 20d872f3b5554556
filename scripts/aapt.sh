#!/usr/bin/env bash
# Makes R and the resource package with Debian's aapt2 (run by Maven at generate-sources):
# unpacks the AARs that Maven copied to target/aar-files (classes into target/classes, res/ to
# compile), links them with src/main/res and src/main/assets into target/app.ap_, and writes the
# test_config.properties through which Robolectric finds the manifest and that package.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
mkdir -p $T/aar $T/res-flat $T/classes $T/test-classes/com/android/tools
rm -rf $GEN && mkdir -p $GEN

links=()
packages=()
for aar in $T/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*'
        done
    fi
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    [ -f $T/res-flat/$name.zip ] || aapt2 compile --dir "$dir/res" -o $T/res-flat/$name.zip
    links+=(-R $T/res-flat/$name.zip)
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # These two packages keep the R classes that src/main/java holds.
    case "$package" in
        androidx.recyclerview|androidx.lifecycle.runtime) ;;
        *) packages+=("$package") ;;
    esac
done

# The hand-written R classes' ids stay at their values.
awk '/static final class/ { type = $5 }
     /public static int [A-Za-z_0-9]+ = 0x/ { gsub(";", "", $6); print "com.evralio.play:" type "/" $4 " = " $6 }' \
    src/main/java/androidx/recyclerview/R.java src/main/java/androidx/lifecycle/runtime/R.java \
    > $T/stable-ids.txt

rm -f $T/res-flat/app.zip
aapt2 compile --dir src/main/res -o $T/res-flat/app.zip
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    --stable-ids $T/stable-ids.txt --extra-packages "$extra" --java $GEN \
    -A src/main/assets "${links[@]}" -R $T/res-flat/app.zip -o $T/app.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$ROOT/$T/app.ap_
PROPS
