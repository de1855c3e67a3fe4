#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar into target/classes, and makes the resource
# apk (target/res.apk, for Robolectric) and the R classes of their packages with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
mkdir -p target/classes target/gen
res=() packages=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$top/$aar")
    if [[ -f $dir/classes.jar ]]; then (cd target/classes && jar xf "$top/$dir/classes.jar"); fi
    if [[ -d $dir/res ]]; then
        # aapt takes no <id name="…"/> in values files
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -F target/res.apk -J target/gen \
    --extra-packages "$extra" "${res[@]}"
find target/gen -name '*.java' -print0 | xargs -0 javac -nowarn -d target/classes
