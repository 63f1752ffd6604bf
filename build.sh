#!/bin/sh
# Android app build with plain Maven (no Gradle, no Android SDK).
#   ./build.sh [maven args]   install AAR classes.jars if needed, then run mvn (default: -B -ntp test)
#   ./build.sh errors         compile everything, the pom's exclusion list ignored, and print the errors
#                             (in target/all; BUILD_DIR=dir to build elsewhere); <src>/ in its
#                             lines stands for src/main/java/ or stubs/src/, <test-src>/ for
#                             src/test/java/ or stubs/server/src/
#   ./build.sh aapt ...       called by pom.xml (generate-sources): sources, aapt -> R.java + resources.ap_
# Needs: apt-get install -y aapt android-framework-res unzip
set -eu
cd "$(dirname "$0")"
DEP=org.apache.maven.plugins:maven-dependency-plugin:3.8.1

# aapt 1 with the API-29 framework-res.apk cannot read some things that aapt2-built AARs contain.
# Rewrite a library's res/ the way aapt2 would read it (values stay the same):
fix_res() {
  # resources for API 30+ only (they use attributes and colors that API 29 lacks)
  find "$1" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  # forward references to ids (aapt2 accepts @id/x before the @+id/x that declares it)
  grep -rl '"@id/' "$1"/layout* 2>/dev/null | xargs -r sed -i 's|"@id/|"@+id/|g'
  vals=$(find "$1" -path "$1/values*" -name '*.xml'); [ -n "$vals" ] || return 0
  # <macro> (aapt2 only): substitute each @macro/name by its value, drop the definitions
  macros=$(sed -n 's|.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*|s#@macro/\1\\([<"]\\)#\2\\1#g|p' $vals)
  if [ -n "$macros" ]; then
    grep -rl '@macro/' "$1" | xargs -r sed -i -e "$macros"; sed -i '/<macro name=/d' $vals
  fi
  # <id name="x"/> is aapt2 shorthand; android:X attrs in a declare-styleable may not redeclare a
  # format; a <dimen> may be a fraction only as an <item>; android:lStar (API 31): a same-named
  # local attr keeps R.styleable.*_android_lStar
  sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="\(android:[^"]*\)"|<attr name="\1"|g' \
    -e 's|<attr name="\(android:[^"]*\)" format="[^"]*"|<attr name="\1"|g' \
    -e 's|<dimen name="\([^"]*\)">\([0-9.]*%p\{0,1\}\)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g' \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' $vals
}

if [ "${1:-}" = aapt ]; then
  # $2 runtime classpath, $3 build directory, $4 the pom's list of files kept out of the compile.
  # Sources: every file of src/main/java and stubs/src but the excluded ones, linked into $3/src.
  # Tests likewise: src/test/java and stubs/server/src (the stand-in servers) into $3/test-src.
  t=$3; rm -rf "$t/src" "$t/test-src"
  for root in src/main/java:src stubs/src:src src/test/java:test-src stubs/server/src:test-src; do
    to=$t/${root#*:}; root=${root%:*}; mkdir -p "$to"; [ -d $root ] || continue
    (cd $root && find . -type f \( -name '*.java' -o -name '*.kt' \)) | while read -r f; do
      case " $(echo $4) " in *" $root/${f#./} "*) continue ;; esac
      mkdir -p "$to/$(dirname "$f")"; ln -s "$PWD/$root/${f#./}" "$to/$f"
    done
  done
  # AARs on the runtime classpath = jars with an .aar beside them (see below); the order is
  # Maven's classpath order, which aapt uses as overlay priority after the app's own res/.
  out=$t/aapt
  [ -f $out/resources.ap_ ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml \
    pom.xml build.sh -newer $out/resources.ap_ 2>/dev/null)" ] && exit 0   # up to date
  rm -rf $out "$t/generated-sources/r"; mkdir -p $out/assets "$t/generated-sources/r"
  res="-S src/main/res"; pkgs=""
  for jar in $(echo "$2" | tr : ' '); do
    aar=${jar%.jar}.aar; [ -f "$aar" ] || continue
    d=$out/aars/$(basename "${jar%.jar}")
    mkdir -p "$d"; unzip -qo "$aar" 'res/*' 'assets/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || true
    if [ -d "$d/res" ]; then fix_res "$d/res"; res="$res -S $d/res"; fi
    [ -d "$d/assets" ] && cp -r "$d/assets/." $out/assets/
    # an R class for the library's package, if its classes use one (library code reads R fields)
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    if unzip -p "$jar" '*.class' | grep -aqF "$(echo "$pkg" | tr . /)/R\$"; then pkgs="$pkgs:$pkg"; fi
  done
  [ -d src/main/assets ] && cp -r src/main/assets/. $out/assets/
  # shellcheck disable=SC2086
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    $res -A $out/assets -J "$t/generated-sources/r" --extra-packages "${pkgs#:}" \
    -F $out/resources.ap_
  exit 0
fi

# 1. Every dependency Maven will use (collection only: needs POMs, not jars) + the local repository.
mkdir -p target/aar
repo=$(mvn -B -q $DEP:tree -DoutputFile=target/aar/tree.txt \
  org.apache.maven.plugins:maven-help-plugin:3.5.1:evaluate -Dexpression=settings.localRepository \
  -DforceStdout | sed 's/\x1b\[[0-9;]*m//g')
# ./build.sh check: what the POMs of the listed dependencies need (compile/runtime scope) that the
# pom lacks or pins to a lower version.
if [ "${1:-}" = check ]; then
  sed 's/^[-+|\\ ]*//' target/aar/tree.txt | awk -F: 'NF == 5 && $5 ~ /^(compile|runtime)$/ { print $1 ":" $2, $4 }' \
    | sort -u > target/aar/have
  while read -r ga v; do
    awk -v by="$ga:$v" 'function val(t, x) { x = $0; sub(".*<" t ">", "", x); sub("<.*", "", x); return x }
      /<(dependencyManagement|exclusions|build|profiles)>/ { skip++ }
      /<\/(dependencyManagement|exclusions|build|profiles)>/ { skip-- }
      skip { next }  /<dependency>/ { g = a = v = s = o = "" }
      /<groupId>/ { g = val("groupId") }  /<artifactId>/ { a = val("artifactId") }
      /<version>/ { v = val("version"); gsub(/[][]/, "", v); sub(/,.*/, "", v) }
      /<scope>/ { s = val("scope") }  /<optional>/ { o = val("optional") }
      /<\/dependency>/ && s != "test" && s != "provided" && o != "true" { print g ":" a, v, by }' \
      "$repo/$(echo "${ga%:*}" | tr . /)/${ga#*:}/$v/${ga#*:}-$v.pom"
  done < target/aar/have | awk 'function newer(x, y, i, n, p, q) { n = split(x, p, /[.-]/); split(y, q, /[.-]/)
      for (i = 1; i <= n; i++) if (p[i] + 0 != q[i] + 0) return p[i] + 0 > q[i] + 0; return 0 }
    NR == FNR { have[$1] = $2; next }
    !($1 in have) { print "missing: " $1 ":" $2 " (needed by " $3 ")"; next }
    newer($2, have[$1]) { print "too old: " $1 ":" have[$1] " (" $3 " needs " $2 ")" }' target/aar/have - | sort -u
  exit 0
fi
# 2. AARs (POM packaging aar, or asked for with type aar) whose classes.jar is not installed yet.
missing=$(sed 's/^[-+|\\ ]*//' target/aar/tree.txt | awk -F: -v r="$repo" 'NF == 5 {
  g = $1; gsub(/\./, "/", g); f = r "/" g "/" $2 "/" $4 "/" $2 "-" $4
  if (system("test -f \"" f ".jar\"") == 0) next
  if (system("test -f \"" f ".pom\"") != 0) { print "no POM for " $1 ":" $2 ":" $4 " (not on Maven Central?)" > "/dev/stderr"; next }
  if ($3 == "aar" || system("grep -q \"<packaging>aar</packaging>\" \"" f ".pom\"") == 0)
    print $1 ":" $2 ":" $4 }' | sort -u)
# 3. Download those .aar files (one Maven call) and install classes.jar beside each as <a>-<v>.jar,
#    so that Maven resolves the AAR's own coordinates as an ordinary jar from now on.
if [ -n "$missing" ]; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>0</version><dependencies>'
    for c in $missing; do echo "$c" | awk -F: '{ printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n", $1, $2, $3 }'; done
    echo '</dependencies></project>'; } > target/aar/pom.xml
  mvn -B -q -f target/aar/pom.xml $DEP:resolve
  for c in $missing; do
    f=$repo/$(echo "$c" | awk -F: '{ g=$1; gsub(/\./, "/", g); print g "/" $2 "/" $3 "/" $2 "-" $3 }')
    unzip -p "$f.aar" classes.jar > "$f.jar.tmp" && mv "$f.jar.tmp" "$f.jar"
    echo "installed classes.jar of $c"
  done
fi
if [ "${1:-}" = errors ]; then
  d=${BUILD_DIR:-$PWD/target/all}
  mvn -B -q -ntp test-compile -DbuildDir="$d" -Dexcluded= -DjavacStop=-XDshould-stop.ifError=FLOW > "$d.log" 2>&1 && { echo "everything compiles"; exit 0; }
  # resources (aapt) first
  grep -E ': error: ' "$d.log" | sed 's/\x1b\[[0-9;]*m//g' | sort -u
  # kotlinc runs first and stops the build: show its errors, then javac's with the Kotlin files out
  grep -E '^\[ERROR\] (e: )?(file:)?/' "$d.log" | sed -e 's/\x1b\[[0-9;]*m//g' -e "s|$d/\(test-\)\{0,1\}src/|<\1src>/|" | sort -u
  if grep -q 'kotlin-maven-plugin' "$d.log"; then
    kt=$(find src/main/java stubs/src -name '*.kt' 2>/dev/null | tr '\n' ' ')
    mvn -B -q -ntp test-compile -DbuildDir="$d" -Dexcluded="$kt" -DjavacStop=-XDshould-stop.ifError=FLOW > "$d.log" 2>&1 ||
      grep -E '^\[ERROR\] /' "$d.log" | sed -e 's/\x1b\[[0-9;]*m//g' -e "s|$d/\(test-\)\{0,1\}src/|<\1src>/|" | sort -u
  fi
  exit 1
fi
[ $# -gt 0 ] || set -- -B -ntp test
exec mvn "$@"
