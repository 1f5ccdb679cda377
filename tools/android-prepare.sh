#!/usr/bin/env bash
# Build step run by Maven (generate-sources), after the AARs are copied to target/aar/{main,test}:
#  1. unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
#     target/test-classes), since Maven puts no AAR on a class path;
#  2. links the app's resources with those of the AARs by Debian's aapt 1 into target/res.apk and
#     writes the R classes of the libraries' packages (the app's own R.java stays as committed);
#  3. copies src/main/java, less the files named in the arguments, to the compile's source root;
#  4. writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk

unpack_classes() { # aar, destination
  local aar=$1 dest=$2 tmp
  tmp=$(mktemp -d)
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF' -d "$dest" || [ $? -eq 11 ]
  done
  rm -rf "$tmp"
}

# 1. classes
mkdir -p "$t/classes" "$t/test-classes" "$t/aar-res"
for aar in "$t"/aar/main/*.aar; do
  stamp=$t/aar-res/$(basename "$aar" .aar).classes
  [ -f "$stamp" ] || { unpack_classes "$aar" "$t/classes"; touch "$stamp"; }
done
for aar in "$t"/aar/test/*.aar; do
  [ -f "$t/aar/main/$(basename "$aar")" ] && continue
  stamp=$t/aar-res/$(basename "$aar" .aar).test-classes
  [ -f "$stamp" ] || { unpack_classes "$aar" "$t/test-classes"; touch "$stamp"; }
done

# 2. resources
if [ ! -f "$t/res.apk" ] || [ -n "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" -newer "$t/res.apk" | head -1)" ]; then
  resargs=() pkgs=()
  for aar in "$t"/aar/test/*.aar; do
    d=$t/aar-res/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d"
      unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
      if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"/d' {} +
      fi
      # ids that R.txt lists but no resource defines
      if [ -s "$d/R.txt" ]; then
        mkdir -p "$d/res/values"
        { echo '<resources>'
          awk '$2=="id"{print $3}' "$d/R.txt" | sort -u | while read -r id; do
            grep -rqE "(@\+id/$id\"|type=\"id\" name=\"$id\")" "$d/res" 2>/dev/null ||
              echo "  <item type=\"id\" name=\"$id\"/>"
          done
          echo '</resources>'; } > "$d/res/values/zz_declared_ids.xml"
      fi
    fi
    [ -d "$d/res" ] && resargs+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
  rm -rf "$t/r-all"; mkdir -p "$t/r-all"
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
  aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
    -I "$fw" -F "$t/res.apk" -J "$t/r-all" --extra-packages "$extra"
fi

# 3. sources, less the excluded ones
rm -rf "$t/generated-sources/app"; mkdir -p "$t/generated-sources"
cp -a "$base/src/main/java" "$t/generated-sources/app"
(cd "$t/r-all" && find . -name R.java ! -path './com/alrarel/app/R.java' -exec cp --parents {} "$t/generated-sources/app/" \;)
# "pattern" leaves matching files out; "!path" brings one back in (applied in order)
set -f
for f in ${1:-}; do
  case $f in
    !*) f=${f#!}; [ ! -f "$base/src/main/java/$f" ] || cp "$base/src/main/java/$f" "$t/generated-sources/app/$f" ;;
    *) (cd "$t/generated-sources/app" && set +f && rm -f $f) ;;
  esac
done
set +f

# 4. Robolectric's view of the built app
mkdir -p "$t/test-classes/com/android/tools" "$t/assets"
[ -d "$base/src/main/assets" ] && cp -a "$base/src/main/assets/." "$t/assets/"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/res.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.alrarel.app
EOF
