#!/bin/bash
# Brings the AAR and apklib libraries into reach of plain Maven (see BUILD notes in README):
# each AAR's classes.jar is installed into ~/.m2 as a jar of the same coordinates, its res/ and
# package kept under target/aar/ for aapt; PullToRefresh's apklib is unpacked for its sources.
set -e
cd "$(dirname "$0")/.."
repo=${M2_REPO:-$HOME/.m2/repository}
mkdir -p target/aar
grep -v '^#' build/aars.txt | while IFS=: read -r g a v t; do
  [ -n "$g" ] || continue
  dir=$repo/${g//.//}/$a/$v
  out=target/aar/$a
  [ "$g" = com.afollestad.material-dialogs ] && out=target/aar/materialdialogs
  [ "$g" = me.zhanghai.android.materialprogressbar ] && out=target/aar/materialprogressbar
  [ "$g" = android.arch.core ] && out=target/aar/core-$a
  [ "$t" = apklib ] && out=target/aar/ptr
  [ -f "$dir/$a-$v.$t" ] || mvn -q -B -Dstyle.color=never dependency:get -Dartifact=$g:$a:$v:$t -Dtransitive=false
  if [ ! -d "$out" ]; then mkdir -p "$out" && unzip -q -o "$dir/$a-$v.$t" -d "$out"; fi
  if [ "$t" = aar ] && [ ! -f "$dir/$a-$v.jar" ]; then
    mvn -q -B -Dstyle.color=never install:install-file -Dfile="$out/classes.jar" -DgroupId=$g -DartifactId=$a \
      -Dversion=$v -Dpackaging=jar -DgeneratePom=true
  fi
done
