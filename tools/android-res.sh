#!/usr/bin/env bash
# Android resource step for a Maven (no Gradle / no SDK) build, run by exec-maven-plugin (generate-resources phase of the android module).
# usage: android-res.sh <app src/main dir (AndroidManifest.xml, res/, assets/)> <this module's target dir>
#   in : target/aars/*.aar (maven-dependency-plugin copy-dependencies, includeTypes=aar)
#   out: AAR classes unpacked into target/classes (this module's jar/classes dir = classpath of the app module)
#        target/resources.ap_            aapt (v1) package of app res + all AAR res
#        target/generated-sources/r/     R.java for the app and for every library package (same ids),
#                                        compiled into target/classes
#        target/classes/com/android/tools/test_config.properties  (read by Robolectric from the classpath)
# needs: apt-get install -y aapt android-framework-res
set -euo pipefail
MAIN=$(cd "$1" && pwd); T=$(mkdir -p "$2" && cd "$2" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "android-res.sh: run: apt-get install -y aapt android-framework-res" >&2; exit 1; }
MANIFEST="$MAIN/AndroidManifest.xml"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

rm -rf "$T/aar" "$T/generated-sources/r" "$T/merged-assets"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/merged-assets" "$T/classes/com/android/tools"
[ -d "$MAIN/assets" ] && cp -r "$MAIN/assets/." "$T/merged-assets/"

RES=(-S "$MAIN/res")   # app first: leftmost -S wins on duplicates
# material first so that its overrides of appcompat resources win; the rest in name order
for aar in $(ls "$T"/aars/*.aar | sort | awk '/material/{print; next} {rest = rest $0 "\n"} END {printf "%s", rest}'); do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/merged-assets/"
  # values-v31 and the like refer to API 31 framework colours (@android:color/system_neutral1_1000) that framework-res lacks
  rm -rf "$d"/res/*-v31
  has_res=$([ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && echo 1 || true)
  if [ -n "$has_res" ]; then
    RES+=(-S "$d/res")
    # aapt v1 does not know the aapt2 shorthand <id name="x"/>
    # and rejects re-declaring a framework attr with a format (<attr format="dimension" name="android:translationZ"/>);
    # Debian's framework-res (API 29) lacks android:lStar (API 31): a local attr named android_lStar keeps the
    # styleable's symbol (ColorStateListItem_android_lStar) that the library's code reads;
    # aapt v1 takes a percent-valued dimen (<dimen name="x">30%</dimen>) only as an item of format fraction
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -E -i \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr format="float" name="android_lStar"/>#g' \
      -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
done

rm -f "$T/classes/META-INF/MANIFEST.MF"

# aapt v1 rejects forward references (@id/x used before @+id/x in the same layout): declare every id up front
mkdir -p "$T/aar-ids/res/values"
{ echo '<resources>'
  for ((i = 1; i < ${#RES[@]}; i += 2)); do grep -rhoE '@\+?id/[A-Za-z0-9_.]+' "${RES[$i]}" --include='*.xml' || true; done \
    | sed -E 's#@\+?id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$T/aar-ids/res/values/ids.xml"
RES+=(-S "$T/aar-ids/res")
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${RES[@]}" -A "$T/merged-assets" -I "$FW" \
  -J "$T/generated-sources/r" --output-text-symbols "$T" -F "$T/resources.ap_"

# Each library's R class = the symbols of its own R.txt with the final ids of the app's R.txt
# (much smaller than aapt --extra-packages, which copies every symbol into every package's R).
for d in "$T"/aar/*/; do
  [ -s "$d/R.txt" ] && echo "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1) $d/R.txt"
done | sort | awk '{ f[$1] = f[$1] " " $2 } END { for (p in f) print p f[p] }' | while read -r pkg rtxts; do
  [ "$pkg" = "$APP_PKG" ] && continue
  mkdir -p "$T/generated-sources/r/${pkg//.//}"
  # shellcheck disable=SC2086
  awk -v pkg="$pkg" '
    NR == FNR { v[$2 " " $3] = $0; next }
    ($2 " " $3) in v && !seen[$2 " " $3]++ {
      split(v[$2 " " $3], f, " "); val = v[$2 " " $3]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", val)
      types[f[2]]; body[f[2]] = body[f[2]] "    public static final " f[1] " " f[3] " = " val ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (t in types) printf "  public static final class %s {\n%s  }\n", t, body[t]
          print "}" }' "$T/R.txt" $rtxts > "$T/generated-sources/r/${pkg//.//}/R.java"
done
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)

cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
android_merged_assets=$T/merged-assets
PROPS
echo "android-res.sh: $(( ${#RES[@]} / 2 )) res dirs, R classes for $(find "$T/generated-sources/r" -name R.java | wc -l) packages"
