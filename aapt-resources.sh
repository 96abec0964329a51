#!/usr/bin/env bash
# Makes the app's resource table with Debian's aapt (run by Maven in generate-sources): unpacks
# the AARs that Maven copied to target/aars, puts their classes in target/classes, and writes the
# libraries' R classes. The app keeps its own src/main/java/.../R.java; res/values/public.xml
# gives each app resource the number it has there.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/generated-sources/aapt" "$t/classes"
res=()
pkgs=()
for aar in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
    if [ -d "$d/res" ]; then
        # aapt v1 does not know the <id name=".."/> shorthand.
        find "$d/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f --auto-add-overlay --non-constant-id -m \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
rm "$t/generated-sources/aapt/com/example/budgetwidget/R.java"
