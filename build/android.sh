#!/usr/bin/env bash
# Puts the classes of the AARs that Maven listed (target/aars.txt) on the class path and links the app's
# and the AARs' resources with Debian's aapt into target/resources.ap_, which Robolectric reads through
# target/test-classes/com/android/tools/test_config.properties. Run by Maven (antrun) from the project root.
set -euo pipefail
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$GEN"
res=() packages=()
while read -r line; do
  [[ $line =~ :([^:]+):aar:([^:]+):([a-z]+):(/[^[:space:]]+\.aar) ]] || continue
  name=${BASH_REMATCH[1]} scope=${BASH_REMATCH[3]} file=${BASH_REMATCH[4]}
  dir=$T/aar/$name out=$T/classes
  [ "$scope" = test ] && out=$T/test-classes
  if [ ! -d "$dir" ]; then
    unzip -qo "$file" -d "$dir"
    # aapt v1 takes no <id name="..."/> in values.
    [ -d "$dir/res" ] && find "$dir/res" -path '*values*' -name '*.xml' -exec perl -pi -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g' {} +
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
  done
  [ "$scope" = test ] && continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done < "$T/aars.txt"
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res[@]}" -A src/main/assets -J "$GEN" \
  --custom-package "${packages[0]}" --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.albedex
PROPS
