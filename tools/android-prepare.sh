#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:
#   android-prepare.sh AAPT FRAMEWORK_RES_APK BUILD_DIR [SKIP_RES]
# SKIP_RES: comma-separated AAR names (groupId.artifactId-version) whose res/ is left out of aapt
#   (their classes and R class are kept), e.g. androidx.core.core-1.1.0, whose res duplicates
#   support-compat 28's and makes aapt fail with "Attribute ... already defined with incompatible format".
# Needs: aapt and android-framework-res (Debian), unzip.
#  1. unpacks every AAR that maven-dependency-plugin copied to BUILD_DIR/aar-files (compile scope)
#     and BUILD_DIR/test-aar-files (test scope) into BUILD_DIR/aars/<name>, BUILD_DIR/test-aars/<name>
#  2. extracts their classes.jar and libs/*.jar into BUILD_DIR/classes (test: BUILD_DIR/test-classes),
#     which javac and surefire already have on their class paths
#  3. merges assets (libraries first, the app's src/main/assets last so it wins)
#  4. runs aapt: R.java for the app package and for every library package whose R.txt is not empty,
#     and the resource apk BUILD_DIR/resources.ap_ that Robolectric loads (binary resources mode)
set -euo pipefail
AAPT=${1:-aapt}
FRAMEWORK=${2:-/usr/share/android-framework-res/framework-res.apk}
T=${3:-target}
SKIP_RES=",${4:-},"
APP_MANIFEST=src/main/AndroidManifest.xml
APP_RES=src/main/res
APP_ASSETS=src/main/assets

command -v "$AAPT" >/dev/null || { echo "android-prepare: '$AAPT' not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-prepare: $FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

jar_into() { # $1 = jar, $2 = dir: everything but META-INF/ (unzip exits 11 when nothing is left,
              # as for support-v4 28, whose classes.jar holds only a manifest)
  if unzip -Z1 "$1" | grep -q '^META-INF/'; then
    unzip -qq -o "$1" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]
  else
    unzip -qq -o "$1" -d "$2"
  fi
}
unpack() { # $1 = dir of .aar files, $2 = unpack dir, $3 = classes dir
  rm -rf "$2"; mkdir -p "$2" "$3"
  [ -d "$1" ] || return 0
  local aar name
  for aar in $(ls "$1"/*.aar 2>/dev/null | LC_ALL=C sort); do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$2/$name"
    if [ -f "$2/$name/classes.jar" ]; then jar_into "$2/$name/classes.jar" "$3"; fi
    if [ -d "$2/$name/libs" ]; then
      for j in "$2/$name"/libs/*.jar; do if [ -f "$j" ]; then jar_into "$j" "$3"; fi; done
    fi
  done
}
unpack "$T/aar-files" "$T/aars" "$T/classes"
unpack "$T/test-aar-files" "$T/test-aars" "$T/test-classes"

# assets
rm -rf "$T/merged-assets"; mkdir -p "$T/merged-assets"
for d in "$T"/aars/*/assets; do [ -d "$d" ] && cp -R "$d/." "$T/merged-assets/"; done
[ -d "$APP_ASSETS" ] && cp -R "$APP_ASSETS/." "$T/merged-assets/"

# resource dirs (app first: with aapt the first -S wins) and library packages that need an R class
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$APP_MANIFEST" | head -1)
RES_ARGS=(-S "$APP_RES")
PKGS=()
for d in $(ls -d "$T"/aars/*/ | LC_ALL=C sort); do
  d=${d%/}
  case "$SKIP_RES" in *",$(basename "$d"),"*) ;; *)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi ;;
  esac
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | LC_ALL=C sort -u | paste -sd: -)

GEN="$T/generated-sources/aapt"
rm -rf "$GEN"; mkdir -p "$GEN"
CMD=("$AAPT" package -f -m --auto-add-overlay
     -M "$APP_MANIFEST" "${RES_ARGS[@]}" -A "$T/merged-assets"
     -I "$FRAMEWORK" -J "$GEN" --extra-packages "$EXTRA"
     -F "$T/resources.ap_")
printf '%q ' "${CMD[@]}" > "$T/aapt-command.txt"; echo >> "$T/aapt-command.txt"
"${CMD[@]}" > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log" >&2; exit 1; }
