#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources) before the compilers:
#  1. copies the files of the build list (paths or globs under src/main/java, the arguments;
#     one that begins with ! leaves its matches out) into target/build-src, which kotlinc and
#     javac compile;
#  2. unpacks each AAR that maven-dependency-plugin copied (classes.jar and libs/*.jar into
#     target/classes, test-only ones into target/test-classes) and collects its res folder;
#  3. runs Debian's aapt over src/main/res and the AARs' res: R.java for the app's package and
#     every package whose R the code imports, a small R per library package, and the resource
#     APK that Robolectric reads (named in com/android/tools/test_config.properties).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
T="$base/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=yo.app
EXTRA_PACKAGES="res:app:ads.mytarget:yo.lib.mp.model.mp:ui:resources:common:cardui:app.resources:ads.yandex:ads.ui:listmenu:baseui"

# 1. the build list; an argument that begins with ! leaves out the files that it matches
rm -rf "$T/build-src"; mkdir -p "$T/build-src"
cd "$base/src/main/java"
shopt -s globstar nullglob
declare -A left_out=()
for pattern in "$@"; do
  [ "${pattern:0:1}" = '!' ] || continue
  matched=0
  for f in ${pattern:1}; do left_out[$f]=1; matched=1; done
  [ $matched = 1 ] || { echo "build list: nothing matches $pattern" >&2; exit 1; }
done
for pattern in "$@"; do
  [ "${pattern:0:1}" = '!' ] && continue
  matched=0
  for f in $pattern; do
    [ -n "${left_out[$f]:-}" ] && continue
    case "$f" in *.kt|*.java) cp --parents "$f" "$T/build-src/"; matched=1;; esac
  done
  [ $matched = 1 ] || { echo "build list: nothing matches $pattern" >&2; exit 1; }
done

# 2. AARs
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-x"
res_args=()
lib_packages=()
unpack() { # $1 = aar, $2 = classes folder
  local name; name=$(basename "$1" .aar)
  local x="$T/aar-x/$name"
  if [ ! -f "$x/.done" ]; then
    rm -rf "$x"; mkdir -p "$x"
    unzip -q -o "$1" -d "$x"
    # Debian's aapt rejects <id name=.../> in library values files, and a format given again to
    # a framework attribute inside a styleable
    if [ -d "$x/res" ]; then
      { grep -rlZ '<id name=\|<attr format="[^"]*" name="android:' "$x/res" || true; } | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g'
      # nor a layout that names an id before the view that declares it
      { grep -rlZ '"@id/' "$x"/res/layout* 2>/dev/null || true; } | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
      # nor <macro> (an aapt2 feature): each @macro/name is replaced by the macro's value
      if grep -rq '<macro ' "$x/res"; then
        grep -rhoE '<macro name="[^"]*">[^<]*</macro>' "$x/res" |
          sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1([^a-z0-9_])|\2\\1|g#' > "$x/macros.sed"
        grep -rlZ '@macro/\|<macro ' "$x/res" | xargs -0 sed -i -E -f "$x/macros.sed" -e '/<macro name=/d'
      fi
    fi
    touch "$x/.done"
  fi
  # the classes go into the classes folder once per AAR; a stamp there tells
  if [ ! -f "$2/.aar/$name" ]; then
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' >/dev/null || [ $? = 11 ]; fi
    done
    mkdir -p "$2/.aar"; touch "$2/.aar/$name"
  fi
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then res_args+=(-S "$x/res"); fi
  local pkg; pkg=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && lib_packages+=("$pkg")
}
for aar in "$T"/aars/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

# 3. aapt: a tiny package "android" for attr/lStar, which Debian's framework-res (API 29) lacks
lstar="$T/lstar"
if [ ! -f "$lstar/lstar.apk" ]; then
  mkdir -p "$lstar/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
  cat > "$lstar/res/values/values.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
  aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$lstar/lstar.apk"
fi

R="$T/generated-sources/r"
rm -rf "$R"; mkdir -p "$R"
app_res=()
[ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
# the app's assets go into the package too: Robolectric's AssetManager reads them from there
[ -d "$base/src/main/assets" ] && app_res+=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${app_res[@]}" "${res_args[@]}" \
  -I "$FRAMEWORK" -I "$lstar/lstar.apk" \
  -J "$R" --extra-packages "$EXTRA_PACKAGES" -F "$T/resources.apk"

# R classes extendable, then one small R per library package that extends the app's
app_r="$R/${APP_PACKAGE//.//}/R.java"
find "$R" -name R.java -print0 | xargs -0 -r sed -i 's/public static final class /public static class /'
types=$(grep -o 'public static class [a-z_]*' "$app_r" 2>/dev/null | awk '{print $4}' || true)
for pkg in $(printf '%s\n' "${lib_packages[@]}" | sort -u); do
  f="$R/${pkg//.//}/R.java"
  [ -f "$f" ] || [ -z "$types" ] && continue
  mkdir -p "$(dirname "$f")"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for t in $types; do echo "  public static class $t extends $APP_PACKAGE.R.$t {}"; done
    echo "}"
  } > "$f"
done

# Robolectric reads the app's resources from here
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=$APP_PACKAGE
EOF
