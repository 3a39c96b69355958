# Unpacks the AARs in target/aar and makes R and target/res.apk with aapt.
set -e
mkdir -p target/r
cd target
S= P=
for a in aar/*.aar; do
  d=aar/$(basename $a .aar)
  rm -rf $d
  unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    S="$S -S $d/res"
  fi
  P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay --extra-packages ${P#:} -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -A ../src/main/assets -A ../stubs/assets -I /usr/share/android-framework-res/framework-res.apk -J r -F res.apk
