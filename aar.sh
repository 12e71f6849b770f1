# Called by the pom with the path of every AAR: unpacks them, makes their res readable for aapt v1,
# builds target/app.apk (the resources Robolectric loads) and the R classes, and puts each AAR's
# classes and R into target/classes, which is on both class paths.
set -e
out=target/aar
rm -rf $out target/gen
mkdir -p $out target/gen target/classes
res=""
packages=""
for aar in "$@"; do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's/<id /<item type="id" /g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
            -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
            -e 's/"@id\//"@+id\//g' \
            -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
        res="$res -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/gen -F target/app.apk $res --extra-packages "${packages#:}"
javac -nowarn -d target/classes $(find target/gen -name '*.java')
