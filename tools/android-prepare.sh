#!/usr/bin/env bash
# Android side of the Maven build, run in generate-sources: puts the AARs' classes on the class paths,
# makes R for the app and its libraries with Debian's aapt, lists the sources to compile and writes
# Robolectric's test configuration.
# Argument: framework-res.apk.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
framework=$1
mkdir -p "$t/classes" "$t/test-classes" "$t/aar-x" "$t/generated-sources/r"

# 1. AAR contents: runtime ones into target/classes, test-only ones into target/test-classes.
stamp=$(ls "$t/aar/main" "$t/aar/test" | md5sum | cut -d' ' -f1)
if [ "$(cat "$t/aar-x/.stamp" 2>/dev/null)" != "$stamp" ]; then
  rm -rf "$t/aar-x" && mkdir -p "$t/aar-x"
  for aar in "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar); dir=$t/aar-x/$name
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    dest=$t/classes; [ -f "$t/aar/main/$name.aar" ] || dest=$t/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
    rm -f "$dest"/META-INF/MANIFEST.MF "$dest"/META-INF/*.SF "$dest"/META-INF/*.RSA
    if [ -d "$dir/res" ]; then  # aapt v1 refuses these two forms: patch the copies
      { grep -rlE '<id name=|android:lStar' "$dir/res" || true; } | xargs -r sed -i -E \
        -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar" *\/>/d'
    fi
  done
  echo "$stamp" > "$t/aar-x/.stamp"
fi

# 2. R classes and the resource package.
res_args=(-S "$root/src/main/res"); packages=()
for dir in "$t"/aar-x/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --min-sdk-version 26 --target-sdk-version 34 --no-version-vectors
find "$t/generated-sources/r" -name R.java -exec sed -i -E \
  's/^( *)public static (final )?int ColorStateListItem_lStar *= *([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/' {} +

# 3. The sources to compile: everything under src/main/java, linked where they stand
#    into target/src-main (and the Room ones into target/src-room, all that Room's processor reads).
cd "$root/src/main/java"
rm -rf "$t/src-main" "$t/src-room"
find . \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort \
  | while read -r f; do
      mkdir -p "$t/src-main/$(dirname "$f")" && ln -s "$PWD/$f" "$t/src-main/$f"
      case $f in */core/database/*) mkdir -p "$t/src-room/$(dirname "$f")" && ln -s "$PWD/$f" "$t/src-room/$f";; esac
    done
# The stand-ins in stubs/android are compiled with the app.
cd "$root/stubs/android"
find . -name '*.kt' | sed 's#^\./##' | while read -r f; do
  mkdir -p "$t/src-main/$(dirname "$f")" && ln -s "$PWD/$f" "$t/src-main/$f"
done

# 4. Robolectric's view of the app.
mkdir -p "$t/test-classes/com/android/tools"
{
  echo "android_merged_manifest=$root/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$t/resources.ap_"
  echo "android_custom_package=org.bravorix.android"
} > "$t/test-classes/com/android/tools/test_config.properties"
