#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by exec-maven-plugin in generate-sources):
#  1. unpacks every AAR on the class path (classes into target/classes, test-only AARs into
#     target/test-classes) and mends the few library resources that Debian's aapt v1 rejects;
#  2. links src/main/res (data-binding markup taken out) with every library's res through aapt: R.java for the app and for every
#     library package, and the binary resource package (.ap_) that Robolectric loads;
#  3. generates the view-binding classes from res/layout (build/viewbinding.py);
#  4. links the sources named in build/compile-list.txt (and an optional extra list) into the source
#     roots that the compilers read.
# Arguments: framework-res.apk, build directory, extra list (may be empty).
set -euo pipefail
FRAMEWORK=$1
BUILD=$2
EXTRA_LIST=${3:-}
ROOT=$(cd "$(dirname "$0")/.." && pwd)
cd "$ROOT"
GEN=$BUILD/generated-sources
AAR=$BUILD/aar
mkdir -p "$BUILD/classes" "$BUILD/test-classes" "$AAR" "$GEN"

unpack() { # $1 aar, $2 classes dir
  local aar=$1 out=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$AAR/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # zxing-lite's screens need the scanner libraries left out of the build (only CodeUtils is used)
    case $name in zxing-lite-*) rm -rf "$dir/res";; esac
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
      # aapt v1: <id name="x"/> in values, and formats on android: attrs inside declare-styleable
      find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
    fi
    touch "$dir/.done"
  fi
  if [ ! -f "$dir/.unpacked-$(basename "$out")" ]; then
    local jars=()
    [ -f "$dir/classes.jar" ] && jars+=("$dir/classes.jar")
    [ -d "$dir/libs" ] && for j in "$dir"/libs/*.jar; do [ -f "$j" ] && jars+=("$j"); done
    for j in "${jars[@]}"; do
      unzip -q -o "$j" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' \
        'module-info.class' 'META-INF/versions/*' 2>/dev/null || true
    done
    touch "$dir/.unpacked-$(basename "$out")"
  fi
}

IFS=: read -r -a MAIN_AARS < "$BUILD/aars-main.txt" || true
IFS=: read -r -a TEST_AARS < "$BUILD/aars-test.txt" || true
RES_ARGS=() PKGS=()
for a in "${MAIN_AARS[@]}"; do
  [ -n "$a" ] || continue
  unpack "$a" "$BUILD/classes"
  d=$AAR/$(basename "$a" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && PKGS+=("$p")
done
for a in "${TEST_AARS[@]}"; do
  [ -n "$a" ] || continue
  case ":$(cat "$BUILD/aars-main.txt"):" in *":$a:"*) continue;; esac
  unpack "$a" "$BUILD/test-classes"
done

# 2. resources
rm -rf "$GEN/r"; mkdir -p "$GEN/r"
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -v '^com.evsatro.runfast$' | paste -sd: -)
python3 build/viewbinding.py --strip src/main/res "$BUILD/res"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S "$BUILD/res" "${RES_ARGS[@]}" "${ASSETS[@]}" -J "$GEN/r" --extra-packages "$EXTRA" \
  -F "$BUILD/runfast.ap_"

mkdir -p "$BUILD/test-classes/com/android/tools"
cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$BUILD/runfast.ap_
android_custom_package=com.evsatro.runfast
PROPS

# 3. view binding
rm -rf "$GEN/viewbinding"
python3 build/viewbinding.py src/main/res src/main/java/com/evsatro/runfast/databinding "$GEN/viewbinding"

# 4. the sources in the build
rm -rf "$GEN/app"; mkdir -p "$GEN/app"
lists=(build/compile-list.txt)
[ -n "$EXTRA_LIST" ] && [ -f "$EXTRA_LIST" ] && lists+=("$EXTRA_LIST")
grep -hv '^[[:space:]]*\(#\|$\)' "${lists[@]}" | while read -r path; do
  path=${path%/}
  [ -e "$path" ] || { echo "compile-list: no such path $path" >&2; exit 1; }
  find "$path" -type f \( -name '*.kt' -o -name '*.java' \) | while read -r f; do
    rel=${f#src/main/java/}; rel=${rel#stubs/}
    mkdir -p "$GEN/app/$(dirname "$rel")"
    ln -sf "$ROOT/$f" "$GEN/app/$rel"
  done
done
