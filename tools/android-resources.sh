#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aars, puts
# their classes into target/classes, and runs Debian's aapt over the app's and the libraries'
# resources to make R (target/generated-sources/r) and the resource apk Robolectric loads
# (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/aar-ids/values"

# Resource folders go dependents first: the first -S wins where two define the same name.
order="material appcompat appcompat-resources"
for f in "$t"/aars/*.aar; do
    n=$(basename "$f" .aar)
    case " $order " in *" $n "*) ;; *) order="$order $n" ;; esac
done

res_args=()
packages=()
for n in $order; do
    d="$t/aar/$n"
    mkdir -p "$d"
    (cd "$d" && jar xf "../../aars/$n.aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$t/classes" && jar xf "../aar/$n/${j#"$d/"}")
    done
    if [ -d "$d/res" ]; then
        # aapt (v1) rejects three aapt2 forms: <id name=".."/>, format= on android: attrs inside a
        # declare-styleable, and forward @id references (declared once more in target/aar-ids).
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    cat "$t"/aar/*/R.txt 2>/dev/null | awk '$2 == "id" { print "    <item type=\"id\" name=\"" $3 "\"/>" }' | sort -u
    echo '</resources>'
} > "$t/aar-ids/values/ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -S "$t/aar-ids" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$t/resources.ap_"
